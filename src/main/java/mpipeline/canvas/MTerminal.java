/*
 * Represents a subsystem boundary on a canvas. An input terminal owns one output port, an output
 * terminal owns one input port, and refPort links the terminal to the matching port index on the
 * subsystem that owns the canvas. Every constructor ends in basicSetup, which picks that single
 * port as myPort and installs the name label and mouse forwarding. getRefPort, setName and the
 * source lookups all go through the parent canvas, so they only reach the subsystem once the
 * terminal has been added to one. Mouse events are re-dispatched to the canvas in canvas
 * coordinates.
 */
package mpipeline.canvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import mpipeline.main.MainWindow;
import mpipeline.utils.MXMLUtils;
import mpipeline.utils.Utils;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MTerminal extends MElementWithPorts {

	/**
	 * Terminal kinds. An INPUT terminal brings data into the subsystem, so its own port is an
	 * output; an OUTPUT terminal is the reverse.
	 */
	public static final int INPUT = 0;
	public static final int OUTPUT = 1;
	
	/**
	 * Size for new terminals; setupTerminal reads these each time, so the static setters below
	 * only affect terminals built afterward.
	 */
	private static int defaultWidth=40;
	private static int defaultHeight=35;
	
	/**
	 * The terminal's only port, chosen in basicSetup: output 0 for an input terminal, input 0 for
	 * an output terminal.
	 */
	private MPort myPort = null;
	/**
	 * Index of the matching input or output port on the parent subsystem; it is written as the
	 * port attribute and resolved by getRefPort.
	 */
	private int refPort=0;
	private int terminalType=INPUT;
	
	public MTerminal(MTerminal t) {
		super(t);
		// A terminal just gets cleared of its ports and reset
		removeAllInputs();
		removeAllOutputs();
		// The type has to be copied before setupTerminal, which uses it to choose the port
		// direction; setName comes last because setupTerminal assigns the default In_1 or Out_1.
		terminalType = t.terminalType;
		setupTerminal();
		setName(t.getName());
	}
	
	public MTerminal(){
		setupTerminal();
	}
	
	public MTerminal(int type){
		terminalType = type;
		setupTerminal();
	}
	
	/**
	 * Rebuilds a terminal from a saved terminal node; the port attribute becomes refPort, and the
	 * direction is inferred from the saved ports rather than read from an attribute.
	 */
	public MTerminal(MainWindow mw, Node cn, float curVer, float fileVer) throws NumberFormatException, DOMException {
		super(mw,  cn, curVer, fileVer);
		NamedNodeMap nm = cn.getAttributes();
		
		int pnum = MXMLUtils.getIntegerFromNode("port",nm,curVer,fileVer);
		MPort savedPort = null;
		int type=INPUT;
		// Files at version 0.2 or older: a terminal with no inputs after loading must be an input
		// terminal, since that kind has only an output.
		if(fileVer<=0.2f){
			if( inputs.isEmpty())
				type=INPUT;
			else
				type=OUTPUT;
		}else{
			// The terminal was not setup before, and as such doesn't have ports - we need to
			// build a port.
			NodeList bcn = cn.getChildNodes();
			// A saved input port means the terminal receives data, so it is an OUTPUT terminal. If
			// several port children exist, the last one decides the type and supplies the id.
			for(int kk=0; kk<bcn.getLength(); kk++){
				Node bn = bcn.item(kk);
				if( bn.getNodeName().equals("port")){
					savedPort = new MPort(mw, bn,curVer, fileVer);
					savedPort.setMyElement(this);
					if(savedPort.isInput()){
						type = OUTPUT;
					}else{
						type = INPUT;
					}
				}
			}
		}
		// The type is set before basicSetup so that it picks the right port as myPort; that port
		// then takes the saved id so anything recorded against the id still matches.
		setTerminalType(type);
		basicSetup();
		if( savedPort != null){
			myPort.setId(savedPort.getId());
		}
		setName(myName);

		setRefPort(pnum);
		
		
		revalidate();
		repaint();
		scaleElement();
		

	}
	
	public MTerminal(String sn, int type, int x, int y){
		terminalType=type;
		position.x=x;
		position.y=y;
		setupTerminal();
		setName(sn);
	}
	
	public MTerminal(String sn, int type){
		terminalType=type;
		setupTerminal();
		setName(sn);
	}
	
	/**
	 * Prints a banner with the name, the type number and the referenced subsystem port, closed by
	 * a dash line as long as the header; for the name In_1 the header is 19 characters, so the
	 * footer is 19 dashes.
	 */
	@Override
	public void display() {
		String header= "-------"+getName()+"--------";

		String footer= "-";
		while(footer.length()<header.length()){
			footer=footer+ "-";
		}
		Utils.msg(header);
		Utils.msg(" type: "+ terminalType);
		Utils.msg(" ref port: ");
		getRefPort().display();
		Utils.msg(footer);
		
	}

	/**
	 * Writes a terminal element, lets the superclass fill it, and adds refPort as the port
	 * attribute that the XML constructor reads back.
	 */
	@Override
	public void attachToDom(Document doc, Element docnode) {
		Element tnode = doc.createElement("terminal");
		super.attachToDom(doc, tnode);
		
		tnode.setAttribute("port",""+refPort);
		docnode.appendChild(tnode);
		
	}

	/**
	 * Pasting only succeeds onto a subsystem's canvas; elsewhere nothing is added and null is
	 * returned. The terminal is also registered as a new input or output of that subsystem,
	 * matching its direction.
	 */
	@Override
	public String paste(MCanvas c) {
		Utils.dmsg("Pasting port: "+getName());
		String newname=null;
		if(c.isSubsystem()){
			setSelected(true);
			c.addToSelected(this);

			newname = c.addTerminal(this);
			MSubsystem ss = c.getMySubsystemView();
			// Register the pasted terminal as a new port of the subsystem
			if(isInputTerminal()){
				ss.addInput(this);
			}else{
				ss.addOutput(this);
			}
		}
		return newname;
	}

	public void setRefPort(int pnum) {
		refPort=pnum;
	}

	/**
	 * Final step of every constructor path. myPort is added at child index 0 so it is drawn in
	 * front of the other children. Two separate listener instances forward clicks and motion to
	 * the canvas.
	 */
	private void basicSetup(){
		setBackground(null);
		setVisible(true);
		setLayout(null);
		setOpaque(false);

		if(isInputTerminal())
			myPort = getOutput(0);
		else
			myPort = getInput(0);

		this.add(myPort,0);

		setupBlockNameView();
		this.add(nameView);

		addMouseListener(new MyMouseEvents());
		addMouseMotionListener(new MyMouseEvents());
	}
	
	/**
	 * Defaults for a freshly created terminal: builds exactly one port matching terminalType, so
	 * the type must already be set, then sizes, scales and adds handles. It also resets the
	 * minimum size to 40 by 25.
	 */
	private void setupTerminal(){
		myMinWidth  = 40;
		myMinHeight = 25;
		mySize = new Dimension(defaultWidth, defaultHeight);
		defaultSize = new Dimension(defaultWidth, defaultHeight);

		setLocation(0,0);

		if( isInputTerminal()){
			setName("In_1");
			addOutput();
		}else{
			addInput();
			setName("Out_1");
		}

		basicSetup();
		setupPorts(inputs);
		setupPorts(outputs);
		
		scaleElement();
		setupHandles();
	}

	/**
	 * After renaming, pushes the name to the referenced subsystem port; while the terminal has no
	 * parent canvas there is no such port, and only the element is renamed.
	 */
	@Override
	public void setName(String newName) {
		super.setName(newName);
		MPort p = getRefPort();
		if(p != null){ 
			p.setMyTerm(getName());
		}
	}

	/**
	 * Follows the first pipe feeding the relevant port back to the block that produces the data:
	 * for an input terminal that is the subsystem's outside port, for an output terminal its own
	 * port. Terminals and subsystems on the way are resolved further, so the result is a plain
	 * block, or null if a port, node or pipe is missing.
	 */
	@Override
	public MElementWithPorts getSourceBlock(int port) {
		MPort p = null;
		if( isInputTerminal())
			p = getRefPort();
		else
			p = getMyPort();
		if( p!= null){
			MNode n = p.getMynode();
			if(n != null){
				ArrayList<MPipe> pipes = n.getPipes();
				if( pipes.size()>0){
					MPipe pipe = pipes.get(0);
					MNode sn =  pipe.getSrcNode();
					MPort sp =  sn.getPort();
					MElementWithPorts sb = (MElementWithPorts)sp.getParent();
					if( sb instanceof MTerminal){
						return sb.getSourceBlock(port);
					}
					if( sb instanceof  MSubsystem){
						MSubsystem ss = (MSubsystem)sb;
						return ss.getSourceBlockForOutputPort(sp.getNumber());
					}
					return sb;
				}
			}
		}
		return null;
	}

	/**
	 * Ignores the minimums passed in and always enforces the terminal's own.
	 */
	@Override
	public void resizeMe(int dx, int dy, int minWidth, int minHeight) {
		super.resizeMe(dx, dy, myMinWidth, myMinHeight);
	    revalidate();
	}

	/**
	 * Same walk as getSourceBlock, but yields the port number on the source block, or -1 when no
	 * pipe is found. For an output terminal, input 0 is the same port basicSetup stored as myPort.
	 */
	@Override
	public int getSourceBlockPortNumber(int port) {
		MPort p = null;
		if( isInputTerminal())
			p = getRefPort();
		else
			p = getInput(0);
		if( p!= null){
			MNode n = p.getMynode();
			if(n != null){
				ArrayList<MPipe> pipes = n.getPipes();
				if( pipes.size()>0){
					MPipe pipe = pipes.get(0);
					MNode sn =  pipe.getSrcNode();
					MPort sp =  sn.getPort();
					MElementWithPorts sb = (MElementWithPorts)sp.getParent();
					if( sb instanceof MTerminal){
						return sb.getSourceBlockPortNumber(0);
					}
					if( sb instanceof  MSubsystem){
						MSubsystem ss = (MSubsystem)sb;
						return ss.getSourceBlockPortForOutputPort(sp.getNumber());
					}
					return sp.getNumber();
				}
			}
		}
		return -1;
	}

	public boolean isInputTerminal(){
		if( terminalType==INPUT)
			return true;
		else
			return false;
	}
	
	@Override
	public void paintComponent(Graphics g){
		
		super.paintComponent(g);
		Graphics2D g2d= (Graphics2D)g;
		
		// The shadow offset scales with zoom: at scaleFactor 2 it is 3 pixels. The corner arcs are
		// half the inner width and height; with width 40 and hMargin 5 the arc width is 15. The
		// dark shadow is filled first and the light body on top, shifted up and left by the
		// offset.
		int soff = Math.round(1.5f*scaleFactor);
		int cornerw = Math.round((getWidth()-2*hMargin)/2);
		int cornerh = Math.round((getHeight()-2*vMargin)/2);

		g2d.setColor(Color.DARK_GRAY);
		g2d.fillRoundRect(hMargin+soff, vMargin+soff, getWidth()-2*hMargin, getHeight()-2*vMargin, cornerw, cornerh);

		g2d.setColor(Color.lightGray);
		g2d.fillRoundRect(hMargin, vMargin, getWidth()-2*hMargin, getHeight()-2*vMargin, cornerw, cornerh);

	}
	
	
	/**
	 * Duplicates through MElement.copy and casts the result; the checked exceptions come from that
	 * copy.
	 */
	public static MTerminal copy(MTerminal b) throws IOException, ClassNotFoundException{
		return (MTerminal) MElement.copy(b);
	}
	
	/**
	 * Translates every mouse event from terminal coordinates to the parent canvas by adding the
	 * terminal's location, then dispatches it to the canvas so selection, dragging and hover
	 * behave as on the canvas itself. A terminal at (100, 50) clicked at (5, 7) becomes a canvas
	 * event at (105, 57).
	 */
	private class MyMouseEvents implements MouseListener, MouseMotionListener, Serializable{
		@Override
		public void mouseClicked(MouseEvent me) {
			// Double clicks are not forwarded.
			if(me.getClickCount()!=2){
				Point pt = me.getPoint();
				MCanvas c = (MCanvas) MTerminal.this.getParent();
				int newX = MTerminal.this.getX() + pt.x;
				int newY = MTerminal.this.getY() + pt.y;

				MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_CLICKED, me.getWhen(),
						me.getModifiersEx(), newX, newY, me.getClickCount(),
						me.isPopupTrigger(), me.getButton());
				c.dispatchEvent(transformed);
			}
		}

		@Override
		public void mousePressed(MouseEvent me) {
			Point pt = me.getPoint();
			MCanvas c = (MCanvas) MTerminal.this.getParent();
			int newX = MTerminal.this.getX() + pt.x;
			int newY = MTerminal.this.getY() + pt.y;

			MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED, me.getWhen(),
					me.getModifiersEx(), newX, newY, me.getClickCount(),
					me.isPopupTrigger(), me.getButton());
			c.dispatchEvent(transformed);
		}

		@Override
		public void mouseReleased(MouseEvent me) {
			Point pt = me.getPoint();
			MCanvas c = (MCanvas) MTerminal.this.getParent();
			int newX = MTerminal.this.getX() + pt.x;
			int newY = MTerminal.this.getY() + pt.y;

			MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_RELEASED, me.getWhen(),
					me.getModifiersEx(), newX, newY, me.getClickCount(),
					me.isPopupTrigger(), me.getButton());
			c.dispatchEvent(transformed);
		}

		@Override
		public void mouseEntered(MouseEvent me) {
			Point pt = me.getPoint();
			MCanvas c = (MCanvas) MTerminal.this.getParent();
			int newX = MTerminal.this.getX() + pt.x;
			int newY = MTerminal.this.getY() + pt.y;

			MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_ENTERED, me.getWhen(),
					me.getModifiersEx(), newX, newY, me.getClickCount(),
					me.isPopupTrigger(), me.getButton());
			c.dispatchEvent(transformed);
		}

		@Override
		public void mouseExited(MouseEvent me) {
			Point pt = me.getPoint();
			MCanvas c = (MCanvas) MTerminal.this.getParent();
			int newX = MTerminal.this.getX() + pt.x;
			int newY = MTerminal.this.getY() + pt.y;

			MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_EXITED, me.getWhen(),
					me.getModifiersEx(), newX, newY, me.getClickCount(),
					me.isPopupTrigger(), me.getButton());
			c.dispatchEvent(transformed);
		}

		@Override
		public void mouseDragged(MouseEvent me) {
			Point pt = me.getPoint();
			MCanvas c = (MCanvas) MTerminal.this.getParent();
			int newX = MTerminal.this.getX() + pt.x;
			int newY = MTerminal.this.getY() + pt.y;

			MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_DRAGGED, me.getWhen(),
					me.getModifiersEx(), newX, newY, me.getClickCount(),
					me.isPopupTrigger(), me.getButton());
			c.dispatchEvent(transformed);
		}

		@Override
		public void mouseMoved(MouseEvent me) {
			Point pt = me.getPoint();
			MCanvas c = (MCanvas) MTerminal.this.getParent();
			int newX = MTerminal.this.getX() + pt.x;
			int newY = MTerminal.this.getY() + pt.y;

			MouseEvent transformed = new MouseEvent(c, java.awt.event.MouseEvent.MOUSE_MOVED, me.getWhen(),
					me.getModifiersEx(), newX, newY, me.getClickCount(),
					me.isPopupTrigger(), me.getButton());
			c.dispatchEvent(transformed);

		}
	}

	/**
	 * These minimum-size fields are static, so setting them changes the limit for every instance
	 * at once.
	 */
	public static int getMyMinHeight() {
		return myMinHeight;
	}

	public static void setMyMinHeight(int myMinHeight) {
		MTerminal.myMinHeight = myMinHeight;
	}

	public static int getMyMinWidth() {
		return myMinWidth;
	}

	public static void setMyMinWidth(int myMinWidth) {
		MTerminal.myMinWidth = myMinWidth;
	}

	public MPort getMyPort() {
		return myPort;
	}

	public void setMyPort(MPort myPort) {
		this.myPort = myPort;
	}

	public int getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(int terminalType) {
		this.terminalType = terminalType;
	}

	public static int getDefaultHeight() {
		return defaultHeight;
	}

	public static void setDefaultHeight(int defaultHeight) {
		MTerminal.defaultHeight = defaultHeight;
	}

	public static int getDefaultWidth() {
		return defaultWidth;
	}

	public static void setDefaultWidth(int defaultWidth) {
		MTerminal.defaultWidth = defaultWidth;
	}

	/**
	 * Resolves refPort against the subsystem shown by the parent canvas: its inputs for an input
	 * terminal, its outputs otherwise. Returns null before the terminal is placed in a container.
	 */
	public MPort getRefPort() {
		MCanvas c = (MCanvas)getParent();
		if(c!=null){
			MSubsystem ss = c.getMySubsystemView();
			if (isInputTerminal()) {
				return ss.getInput(refPort);
			} else {
				return ss.getOutput(refPort);
			}
		}
		return null;
	}

	/**
	 * Stores only the port's number; getRefPort looks the port object up again from it.
	 */
	public void setRefPort(MPort refPort) {
		this.refPort = refPort.getNumber();
	}
}
