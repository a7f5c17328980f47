/*
 * Draws a multiplexer block on the canvas: a light gray core with a black border, a name label
 * under it, and by default two inputs feeding one output. The default, Point, Rectangle and XML
 * construction paths end in basicSetup, and the copy constructor repeats its steps inline; these
 * install the core, its context menu, the label and the mouse forwarding. The block is saved as a
 * mux element, and its minimum size is 30 by 30.
 */
package mpipeline.canvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.Serializable;

import javax.swing.BorderFactory;

import mpipeline.main.MainWindow;
import mpipeline.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Mux extends MElementWithPorts {
	/**
	 * Size given to new muxes in setupMux; the Rectangle constructor overrides it.
	 */
	private static int defaultWidth=30;
	private static int defaultHeight=60;

	/**
	 * Copy constructor; it does not call setupMux, so it adds no ports of its own and applies the
	 * copied name directly.
	 */
	public Mux(Mux b) {
		super(b);
		// Then set our name from the block copied from
		setName(b.getName());
		
		myMinWidth = 30;
		myMinHeight = 30;

		setOpaque(false);
		setVisible(true);
		setLayout(null);

		// Setup the handles border, but just don't display it.
		setBorder(notSelectedBorder);
		setDoubleBuffered(true);
		scaleElement();
		setupHandles();

		// The core's bounds are set before it is added, and before the label, which
		// setupBlockNameView places from the element's current size.
		setBlockCoreBounds();
		blockCore.setDefaultBackgroundColor(Color.LIGHT_GRAY);
		setIdleColor(Color.lightGray);
		blockCore.setMyBorder(BorderFactory.createLineBorder(Color.BLACK));
		add(blockCore);
		
		// Activate context menu
		blockCore.setupBlockContextMenu();

		setupBlockNameView();
		add(nameView);

		addMouseListener(new MyMouseEvents());
		addMouseMotionListener(new MyMouseEvents());

		revalidate();
		repaint();
	}

	/**
	 * Ignores the caller's minimums and always keeps at least 30 by 30.
	 */
	@Override
	public	void resizeMe(int dx, int dy, int minWidth, int minHeight){
		super.resizeMe(dx, dy,myMinWidth,myMinHeight);
	    revalidate();
	}
	
	public Mux(){
		setupMux();
	}
	
	/**
	 * The position is changed after setupMux, so scaleElement runs again to move the element
	 * there.
	 */
	public Mux(Point point) {
		setupMux();
		position.x=point.x;
		position.y=point.y;
		scaleElement();
		revalidate();
		repaint();
	}

	/**
	 * Takes both position and size from the rectangle: Rectangle(10, 20, 40, 80) yields position
	 * (10, 20) and size 40 by 80 instead of the default 30 by 60.
	 */
	public Mux(Rectangle r) {
		setupMux();
		position.x=r.x;
		position.y=r.y;
		mySize.height=r.height;
		mySize.width=r.width;
		scaleElement();
		revalidate();
		repaint();
	}

	
	/**
	 * Restores a mux from a saved node: the superclass reads it, then the view pieces are built
	 * and the name applied.
	 */
	public Mux(MainWindow mw, Node cn, float curVer, float fileVer) {
		super(mw, cn, curVer, fileVer);
		basicSetup();
		setName(myName);
		
		scaleElement();
		revalidate();
		repaint();

	}


	/**
	 * View setup shared by the default, Point, Rectangle and XML paths. Scaling comes before
	 * setupHandles so the handles match the scaled size.
	 */
	private void basicSetup(){
		setVisible(true);
		setLayout(null);
		setOpaque(false);

		setBlockCoreBounds();

		blockCore.setDefaultBackgroundColor(Color.lightGray);
		setIdleColor(Color.lightGray);
		blockCore.setMyBorder(BorderFactory.createLineBorder(Color.BLACK));
		add(blockCore);
		
		// Activate context menu
		blockCore.setupBlockContextMenu();

		setupBlockNameView();
		add(nameView);

		addMouseListener(new MyMouseEvents());
		addMouseMotionListener(new MyMouseEvents());
		scaleElement();
		setupHandles();
	}

	/**
	 * Defaults for a new mux: 30 by 60 at the origin, one output and then two inputs, each group
	 * laid out with setupPorts before the view is built.
	 */
	private void setupMux(){

		myMinWidth = 30;
		myMinHeight = 30;
		
		setBackground(null);

		mySize = new Dimension(defaultWidth,defaultHeight);
		defaultSize = new Dimension(defaultWidth,defaultHeight);
		setLocation(0,0);
		
		addOutput();
		setupPorts(outputs);
		
		addInput();
		addInput();
		setupPorts(inputs);
		setName("Mux");

		basicSetup();
		
		revalidate();
		repaint();

		scaleElement();
		setupHandles();

	}

	
	/**
	 * Places the name label in the bottom margin, inset 5 pixels on each side, so at width 30 the
	 * label is 20 wide.
	 */
	@Override
	protected void setupBlockNameView(){
	      nameView.setText(getName());
	      nameView.setBounds(5, getHeight()-vMargin, getWidth()-10,vMargin);
	}

	/**
	 * Unlike a terminal, a mux can be pasted on any canvas; it is added first, then selected.
	 */
	@Override
	public String paste(MCanvas c) {
	    String newname = c.addMux(this);
		setSelected(true);
		c.addToSelected(this);
		
		return newname;

	}

	/**
	 * Prints only the name banner and a dash line of the same length, with nothing between.
	 */
	@Override
	public  void display(){
		String header= "-------"+getName()+"--------";

		String footer= "-";
		while(footer.length()<header.length()){
			footer=footer+ "-";
		}
		Utils.msg(header);
		Utils.msg(footer);
	}


	/**
	 * Wraps the superclass attributes in a mux element and appends it to the given parent.
	 */
	@Override
	public void attachToDom(Document doc, Element docnode) {
		Element tnode = doc.createElement("mux");
		super.attachToDom(doc, tnode);
		docnode.appendChild(tnode);
		
	}

	/**
	 * Revalidates and repaints after scaling so child layout and drawing follow the new size at
	 * once.
	 */
	@Override
	public void scaleElement(){
		super.scaleElement();
		
		revalidate();    
		repaint(); 
		
	}

	/**
	 * Forwards each mouse event to the parent canvas with coordinates shifted by this element's
	 * location, so the canvas handles selection and dragging; a mux at (100, 50) pressed at (4, 6)
	 * reports (104, 56).
	 */
	private class MyMouseEvents implements MouseListener, MouseMotionListener, Serializable{
		@Override
		public void mouseClicked(MouseEvent me) {
			// Double clicks stay here and are not forwarded.
			if(me.getClickCount()!=2){
				Point pt = me.getPoint();
				MCanvas c = (MCanvas) Mux.this.getParent();
				int newX = Mux.this.getX() + pt.x;
				int newY = Mux.this.getY() + pt.y;

				MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_CLICKED, me.getWhen(),
						me.getModifiers(), newX, newY, me.getClickCount(),
						me.isPopupTrigger(), me.getButton());
				c.dispatchEvent(transformed);
			}
		}

		@Override
		public void mousePressed(MouseEvent me) {
			Point pt = me.getPoint();
			MCanvas c = (MCanvas) Mux.this.getParent();
			int newX = Mux.this.getX() + pt.x;
			int newY = Mux.this.getY() + pt.y;

			MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED, me.getWhen(),
					me.getModifiers(), newX, newY, me.getClickCount(),
					me.isPopupTrigger(), me.getButton());
			c.dispatchEvent(transformed);
		}

		@Override
		public void mouseReleased(MouseEvent me) {
			Point pt = me.getPoint();
			MCanvas c = (MCanvas) Mux.this.getParent();
			int newX = Mux.this.getX() + pt.x;
			int newY = Mux.this.getY() + pt.y;

			MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_RELEASED, me.getWhen(),
					me.getModifiers(), newX, newY, me.getClickCount(),
					me.isPopupTrigger(), me.getButton());
			c.dispatchEvent(transformed);
		}

		@Override
		public void mouseEntered(MouseEvent me) {
			Point pt = me.getPoint();
			MCanvas c = (MCanvas) Mux.this.getParent();
			int newX = Mux.this.getX() + pt.x;
			int newY = Mux.this.getY() + pt.y;

			MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_ENTERED, me.getWhen(),
					me.getModifiers(), newX, newY, me.getClickCount(),
					me.isPopupTrigger(), me.getButton());
			c.dispatchEvent(transformed);
		}

		@Override
		public void mouseExited(MouseEvent me) {
			Point pt = me.getPoint();
			MCanvas c = (MCanvas) Mux.this.getParent();
			int newX = Mux.this.getX() + pt.x;
			int newY = Mux.this.getY() + pt.y;

			MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_EXITED, me.getWhen(),
					me.getModifiers(), newX, newY, me.getClickCount(),
					me.isPopupTrigger(), me.getButton());
			c.dispatchEvent(transformed);
		}

		@Override
		public void mouseDragged(MouseEvent me) {
			Point pt = me.getPoint();
			MCanvas c = (MCanvas) Mux.this.getParent();
			int newX = Mux.this.getX() + pt.x;
			int newY = Mux.this.getY() + pt.y;

			MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_DRAGGED, me.getWhen(),
					me.getModifiers(), newX, newY, me.getClickCount(),
					me.isPopupTrigger(), me.getButton());
			c.dispatchEvent(transformed);
		}

		@Override
		public void mouseMoved(MouseEvent me) {
			Point pt = me.getPoint();
			MCanvas c = (MCanvas) Mux.this.getParent();
			int newX = Mux.this.getX() + pt.x;
			int newY = Mux.this.getY() + pt.y;

			MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_MOVED, me.getWhen(),
					me.getModifiers(), newX, newY, me.getClickCount(),
					me.isPopupTrigger(), me.getButton());
			c.dispatchEvent(transformed);

		}
	}

	

}
