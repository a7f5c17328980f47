package mpipeline.canvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import mpipeline.dialogs.MPipePreferences;
import mpipeline.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Class MPipe.
 */
public class MPipe extends MElement {
	
	/** The draw bezier. */
	private boolean drawBezier = true;
	
	/** The highlight. */
	private boolean highlight = false;
	
	/** The selected. */
	private boolean selected = false;

	/** The my context menu. */
	private JPopupMenu myContextMenu = new JPopupMenu();

	/** The dst node. */
	private MNode dstNode=null;
	
	/** The src node. */
	private MNode srcNode=null;

	/** The ctrlpoints. */
	private ArrayList<Point> ctrlpoints=new ArrayList<Point>();

	/** The selected color. */
	private Color selectedColor = Color.ORANGE;
	
	/** The highlight color. */
	private Color highlightColor = Color.yellow;
	
	
	/** The shadow offset in x direction. */
	private static int shadowOffX = 2;
	
	/** The shadow off y. */
	private static int shadowOffY = 2;
	
	/** The shadow color. */
	private static Color shadowColor = Color.lightGray;

	/** The default g2d. */
	private static Graphics2D g2d = null;

	/** The default color. */
	public static Color defaultColor = new Color(200, 50, 50);

	/** The offset. */
	public static int offset = 50;
	
	/** The port step. */
	public static int portStep = 10;

	/** The bezier type. */
	public static int BEZIER_TYPE = 0;
	
	/** The rect type. */
	public static int RECT_TYPE = 1;
	
	/** The type. */
	private int type = BEZIER_TYPE;
	
	/** The shadow. */
	private boolean shadow = false;


	/** The not selected color. */
	private Color notSelectedColor = defaultColor;
	
	/** The color. */
	private Color color = defaultColor;

	/** The midoffset. */
	private int midoffset = 0;

	/** The default line thickness. */
	private float defaultLineThickness = 2.0f;
	
	/** The my mouse events. */
	private MouseListener myMouseEvents = new MPipeMouseEvents();

	/** The drag start. */
	private Point dragStart = null;
	

	
	/** The curve type menu. */
	private JCheckBoxMenuItem curveTypeMenu = new JCheckBoxMenuItem(
			"Bezier curve");

	/**
	 * copy constructor (should do deep copy).
	 *
	 * @param mPipe the m pipe
	 */
	public MPipe(MPipe mPipe)  {
		super(mPipe);
		Utils.dmsg("Copying MPipe");
		// Only the two nodes come from mPipe, through MNode's copy constructor. Color, type,
		// thickness, control points and mid offset take their field defaults. The copied nodes are
		// not given this pipe through addPipe, unlike in the node constructor.
		dstNode = new MNode(mPipe.dstNode);
	    srcNode = new MNode(mPipe.srcNode);
		setupMPipe();
		
	}
   
	
	/**
	 * Copy.
	 *
	 * @param b the b
	 * @return the m pipe
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ClassNotFoundException the class not found exception
	 */
    public static MPipe copy(MPipe b) throws IOException, ClassNotFoundException {
	  // Deep copy by serializing to memory and reading back. Everything reachable from b must be
	  // Serializable. The inner listener classes implement Serializable, and as inner classes they
	  // carry their enclosing MPipe with them.
	  return (MPipe) MElement.copy(b);
    }
    
    /**
     * Gets the ctrlpoints.
     *
     * @return the ctrlpoints
     */
    public ArrayList<Point> getCtrlpoints() {
		return ctrlpoints;
	}

	/**
	 * Sets the ctrlpoints.
	 *
	 * @param ctrlpoints the new ctrlpoints
	 */
	public void setCtrlpoints(ArrayList<Point> ctrlpoints) {
		// Stores the list by reference; the next setupBounds replaces it.
		this.ctrlpoints = ctrlpoints;
	}
    
	

	/**
	 * Gets the midoffset.
	 *
	 * @return the midoffset
	 */
	public int getMidoffset() {
		return midoffset;
	}

	/**
	 * Sets the midoffset.
	 *
	 * @param midoffset the new midoffset
	 */
	public void setMidoffset(int midoffset) {
		// Stores the value only; the control points pick it up at the next setupBounds.
		this.midoffset = midoffset;
	}



	/**
	 * Gets the not selected color.
	 *
	 * @return the not selected color
	 */
	public Color getNotSelectedColor() {
		return notSelectedColor;
	}

	/**
	 * Sets the not selected color.
	 *
	 * @param notSelectedColor the new not selected color
	 */
	public void setNotSelectedColor(Color notSelectedColor) {
		this.notSelectedColor = notSelectedColor;
	}

	/**
	 * Gets the offset.
	 *
	 * @return the offset
	 */
	public static int getOffset() {
		return offset;
	}

	/**
	 * Sets the offset.
	 *
	 * @param offset the new offset
	 */
	public static void setOffset(int offset) {
		MPipe.offset = offset;
	}

	/**
	 * Gets the port step.
	 *
	 * @return the port step
	 */
	public static int getPortStep() {
		return portStep;
	}

	/**
	 * Sets the port step.
	 *
	 * @param portStep the new port step
	 */
	public static void setPortStep(int portStep) {
		MPipe.portStep = portStep;
	}

	/**
	 * Gets the selected color.
	 *
	 * @return the selected color
	 */
	public Color getSelectedColor() {
		return selectedColor;
	}

	/**
	 * Sets the selected color.
	 *
	 * @param selectedColor the new selected color
	 */
	public void setSelectedColor(Color selectedColor) {
		this.selectedColor = selectedColor;
	}

	/** Creates a pipe between two nodes using the given preferences. */
	public MPipe(MNode sn, MNode dn, MPipePreferences prefs) {
		setType(prefs.getType());
		// defaultColor is static. Every MPipe created afterwards starts with this color through
		// its field initializers, including pipes built with the no-argument constructor.
		defaultColor = prefs.getColor();
		color = prefs.getColor();
		notSelectedColor = prefs.getColor();
		defaultLineThickness = prefs.getThickness();
		shadow = prefs.isShadow();
		// The pipe registers with both nodes before storing them. setupMPipe must come last
		// because setupBounds reads srcNode and dstNode.
		sn.addPipe(this);
		dn.addPipe(this);
		this.srcNode = sn;
		this.dstNode = dn;
		setupMPipe();
	}
	
	/**
	 * Instantiates a new m pipe.
	 */
	public MPipe() {
		
	}

	/**
	 * Sets the color.
	 *
	 * @param newColor the new color
	 */
	public void setColor(Color newColor) {
		// notSelectedColor changes along with color, so deselecting restores the new color. The
		// canvas is marked unsaved only when the pipe is attached to one.
		notSelectedColor = newColor;
		color = newColor;
		repaint();
		MCanvas c = (MCanvas) this.getParent();
		if (c != null) {
			c.setNotSaved("Set pipe color");
		}
	}

	/**
	 * Attach to dom.
	 *
	 * @param doc the doc
	 * @param node the node
	 */
	public void attachToDom(Document doc, Element node)
	{
		Element pipenode = doc.createElement("pipe");
		// super writes the pipe's place and size onto its own element.
		super.attachToDom(doc, pipenode);
		// Both nodes need a port with a parent block. Blocks are referenced by name and ports by
		// UUID.
		pipenode.setAttribute("srcblock", srcNode.getPort().getParent().getName());
		pipenode.setAttribute("dstblock", dstNode.getPort().getParent().getName());
		pipenode.setAttribute("srcPortUUID", srcNode.getPort().getId().toString());
		pipenode.setAttribute("dstPortUUID", dstNode.getPort().getId().toString());
		// The color is stored as the packed ARGB integer from getRGB, and the bezier attribute
		// records drawBezier rather than type.
		pipenode.setAttribute("color", ""+color.getRGB());
		pipenode.setAttribute("thickness", "" + defaultLineThickness);
		pipenode.setAttribute("bezier", "" + drawBezier);
		pipenode.setAttribute("dstport", "" + dstNode.getPort().getNumber());
		node.appendChild(pipenode);
	}
	
	
	/**
	 * Sets the line width.
	 *
	 * @param lineThickness the new line width
	 */
	public void setLineWidth(float lineThickness) {
		defaultLineThickness = lineThickness;
		repaint();
	}

	/**
	 * Sets the highlight.
	 *
	 * @param b the new highlight
	 */
	public void setHighlight(boolean b) {
		// Repaints only on an actual change, so repeated mouseMoved calls over the curve do not
		// repaint each time.
		if (b != highlight) { // state has changed...
			if (b == true) {
				highlight = true;
			} else {
				highlight = false;
			}
			repaint();
		}
	}

	/**
	 * Gets the line thickness.
	 *
	 * @return the line thickness
	 */
	private float getLineThickness() {
		return defaultLineThickness;
	}

	

	/**
	 * Sets the thickness of selected pipes.
	 *
	 * @param strThickness the new thickness of selected pipes
	 */
	private void setThicknessOfSelectedPipes(String strThickness) {
		try {
			float lt = Float.parseFloat(strThickness);
			// Accepted range is above 0 up to 10. "NaN" parses but fails both comparisons, so it
			// is rejected too. The pipe must be inside an MCanvas.
			if ((lt > 0) && (lt <= 10)) {
				MCanvas c = (MCanvas) this.getParent();
				c.setThicknessOfSelectedPipes(this, lt);
			} else {
				JOptionPane.showMessageDialog(myContextMenu,
						"Line thickness must be: 0 < thickness <= 10",
						"Line thickness error", JOptionPane.ERROR_MESSAGE);
			}
			repaint();
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(myContextMenu,
					"Line thickness must be a number", "Line thickness error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Sets the color to selected pipes.
	 *
	 * @param newColor the new color of selected pipes
	 */
	private void setColorOfSelectedPipes(Color newColor) {
		MCanvas c = (MCanvas) this.getParent();
		c.setColorOfSelectedPipes(this, newColor);
	}
	


	/**
	 * Sets the type of selected pipes.
	 *
	 * @param type the new type of selected pipes
	 */
	private void setTypeOfSelectedPipes(int type) {
		MCanvas c = (MCanvas) this.getParent();
		c.setTypeOfSelectedPipes(this, type);
	}

	/**
	 * Setup m pipe.
	 */
	private void setupMPipe() {
		setVisible(true);
		addMouseListener(myMouseEvents);
		addMouseMotionListener((MouseMotionListener) myMouseEvents);
		addKeyListener(new MPipeKeyEvents());
		setOpaque(false);
		JMenuItem setColorMenuItem = new JMenuItem("Set Color");
		setColorMenuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				Color newColor = JColorChooser.showDialog(null,
						"Choose Color", null);
				setColorOfSelectedPipes(newColor);
			}
		});
		myContextMenu.add(setColorMenuItem);
		JMenuItem setThicknessMenuItem = new JMenuItem("Set Linewidth");
		setThicknessMenuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				String response = JOptionPane.showInputDialog(myContextMenu,
						"Set line thickness (0-10)", ""
								+ MPipe.this.defaultLineThickness);
				Utils.dmsg("got response: " + response);
				// Cancelling the dialog returns null and leaves the thickness unchanged.
				if (response != null) {
					setThicknessOfSelectedPipes(response);
				}

			}
		});
		myContextMenu.add(setThicknessMenuItem);
		curveTypeMenu.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				// The check state becomes this pipe's drawBezier before the canvas applies the
				// matching type to the selected pipes.
				drawBezier = curveTypeMenu.getState();
				if (drawBezier) {
					setTypeOfSelectedPipes(BEZIER_TYPE);
				}
				else {
					setTypeOfSelectedPipes(RECT_TYPE);
				}
				repaint();
			}
		});
		// The check box starts from type, not from drawBezier.
		if (type == BEZIER_TYPE) {
			curveTypeMenu.setState(true);
		}
		else {
			curveTypeMenu.setState(false);
		}
		myContextMenu.add(curveTypeMenu);
		setupBounds();
		scaleElement();
		repaint();
	}

	/**
	 * Sets the mid offset.
	 *
	 * @param m the new mid offset
	 */
	public void setMidOffset(int m) {
		// Unlike setMidoffset, this recomputes control points and bounds right away.
		midoffset = m;
		setupBounds();
		repaint();
	}
	
	/**
	 * Gets the ctrl points.
	 *
	 * @return the ctrl points
	 */
	public ArrayList<Point> getCtrlPoints() {
		return ctrlpoints;
	}

	/**
	 * Gets the src node.
	 *
	 * @return the src node
	 */
	public MNode getSrcNode() {
		return srcNode;
	}

	/**
	 * Gets the dst node.
	 *
	 * @return the dst node
	 */
	public MNode getDstNode() {
		return dstNode;
	}

	/**
	 * Sets the selected.
	 *
	 * @param state the new selected
	 */
	public void setSelected(boolean state) {
		if (selected != state) {
			selected = state;
			repaint();
		}
	}

	/**
	 * Checks if is selected.
	 *
	 * @return true, if is selected
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Setup bounds.
	 */
	private void setupBounds() {

		Rectangle r = Utils.getBoundsFromNodes(srcNode, dstNode, offset);
		// The mid offset passed to Utils moves by portStep for each source port number. For
		// example, port 2 with portStep 10 and midoffset 0 gives -20. The list is replaced here,
		// so a list obtained earlier from getCtrlpoints no longer reflects the pipe.
		ctrlpoints = Utils.getControlPointsFromNodes(srcNode, dstNode,
				-srcNode.getPort().getNumber() * portStep + midoffset, offset);
		setBounds(r);
		// mySize and position mirror the bounds just set, for MElement.
		mySize = new Dimension(r.width, r.height);
		position = new Point(r.x, r.y);
	}

	/* (non-Javadoc)
	 * @see mpipeline.canvas.MElement#scaleElement()
	 */
	public void scaleElement() {
		setupBounds();
		srcNode.setScaleFactor(scaleFactor);
		dstNode.setScaleFactor(scaleFactor);
		repaint();
	}

	/**
	 * Update the pipe
	 */
	public void updatePipe() {
		setupBounds();
		repaint();
	}

	
	

	/**
	 * Apply preferences.
	 *
	 * @param prefs the new preferences
	 */
	public void applyPreferences(MPipePreferences prefs) {
		shadow = prefs.isShadow();
	}

	/**
	 * Curve from contol points.
	 *
	 * @param offsetX the offset x
	 * @param offsetY the offset y
	 * @param mp the mp
	 * @return the cubic curves
	 */
	// four point curve with line
	public CubicCurve2D[] curveFromControlPoints(float offsetX, float offsetY, Point mp) {
		// Returns two curves, and the second is null when mp is null. Without mp at least four
		// control points are needed, and with mp at least six, or get() throws
		// IndexOutOfBoundsException. The offsets shift every point, which is how painting draws
		// displaced copies for the shadow.
		CubicCurve2D[] curves = new CubicCurve2D[2];
		if (mp == null) {
			Point2D.Double P1 = new Point2D.Double(ctrlpoints.get(0).x
					+ offsetX, ctrlpoints.get(0).y + offsetY);
			Point2D.Double P2 = new Point2D.Double(ctrlpoints.get(3).x
					+ offsetX, ctrlpoints.get(3).y + offsetY);
			// Without a mid point, control point 1 contributes only its x, doubled, and control
			// point 2 is not used. The handles take the y of the start and end points
			// respectively.
			Point2D.Double ctrl1 = new Point2D.Double(2*ctrlpoints.get(1).x
					+ offsetX, ctrlpoints.get(0).y + offsetY);
			Point2D.Double ctrl2 = new Point2D.Double(ctrlpoints.get(0).x
					+ offsetX, ctrlpoints.get(3).y + offsetY);
			curves[0] = new CubicCurve2D.Double(P1.x, P1.y, ctrl1.x, ctrl1.y,
					ctrl2.x, ctrl2.y, P2.x, P2.y);
			curves[1] = null;
		} else {
			Point2D.Double P1 = new Point2D.Double(ctrlpoints.get(0).x
					+ offsetX, ctrlpoints.get(0).y + offsetY);
			Point2D.Double P2 = new Point2D.Double(mp.x
					+ offsetX, mp.y + offsetY);
			Point2D.Double ctrl1 = new Point2D.Double(ctrlpoints.get(1).x
					+ offsetX, ctrlpoints.get(1).y + offsetY);
			Point2D.Double ctrl2 = new Point2D.Double(ctrlpoints.get(2).x
					+ offsetX, ctrlpoints.get(2).y + offsetY);
			curves[0] = new CubicCurve2D.Double(P1.x, P1.y, ctrl1.x, ctrl1.y,
					ctrl2.x, ctrl2.y, P2.x, P2.y);
			// second cuve
			P1 = new Point2D.Double(mp.x
					+ offsetX, mp.y + offsetY);
			P2 = new Point2D.Double(ctrlpoints.get(5).x
					+ offsetX, ctrlpoints.get(5).y + offsetY);
			ctrl1 = new Point2D.Double(ctrlpoints.get(3).x
					+ offsetX, ctrlpoints.get(3).y + offsetY);
			ctrl2 = new Point2D.Double(ctrlpoints.get(4).x
					+ offsetX, ctrlpoints.get(4).y + offsetY);
			curves[1] = new CubicCurve2D.Double(P1.x, P1.y, ctrl1.x, ctrl1.y,
					ctrl2.x, ctrl2.y, P2.x, P2.y);
		}
		return (curves);
	}

	
	/* (non-Javadoc)
	 * @see mpipeline.canvas.MElement#paintComponent(java.awt.Graphics)
	 */
	// Start of paintComponent
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// g2d is static and holds the Graphics of whichever pipe painted last.
		g2d = (Graphics2D) g;
		
		// The stroke width follows the zoom: thickness 2 at scaleFactor 1.5 draws 3 pixels wide.
		g2d.setStroke(new BasicStroke(scaleFactor*defaultLineThickness,
				BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		if (antialiasRendering) {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		}
		// The shadow x offset is half the drawn stroke width, rounded: thickness 2 at scale 1.5
		// gives round(1.5) = 2. It is static, so each pipe overwrites the value the others read.
		// shadowOffY stays fixed unless set.
		shadowOffX = Math.round(scaleFactor*defaultLineThickness/2);
		Color drawColor = color;
		// Selection replaces the color only for this paint; the color field itself is unchanged.
		if (selected) {
			if (drawColor != selectedColor) {
				drawColor = selectedColor;
			}
		}
		boolean drawShadow = shadow;
		Color shadowColorToDraw = shadowColor;
		// Hovering forces the shadow on and tints it with highlightColor, even when shadow is off.
		if (highlight) {
			drawShadow = true;
			if (shadowColorToDraw != highlightColor){
				shadowColorToDraw = highlightColor;
			}
		}
		
		if (type == BEZIER_TYPE) {
			
			if (ctrlpoints.size() == 4) { /* curve with no midpoint */
				// The shadow is drawn twice, shifted by plus and minus the offsets, so it shows on
				// both sides. The line in drawColor is drawn afterwards and stays on top.
				if (drawShadow) {
					g2d.setColor(shadowColorToDraw);
					CubicCurve2D[] curves = curveFromControlPoints(shadowOffX,shadowOffY,null);
					g2d.draw(curves[0]);
					curves = curveFromControlPoints(-shadowOffX,-shadowOffY,null);
					g2d.draw(curves[0]);
				}
				g2d.setColor(drawColor);
				CubicCurve2D[] curves = curveFromControlPoints(0,0,null);
				g2d.draw(curves[0]);
			}
			else { /* curve with mid point */
				// The mid point lies halfway between the x of control points 2 and 3, at the y of
				// point 3. With x values 40 and 100 it becomes (70, y3). This branch expects at
				// least six control points, because curveFromControlPoints reads index 5.
				int mx=(int) Math.round(Math.abs(ctrlpoints.get(2).getX()+ctrlpoints.get(3).getX())/2);
				Point mp = new Point(mx,ctrlpoints.get(3).y);
	        	if (drawShadow) {
					g2d.setColor(shadowColorToDraw);
					// single cubic Bezier curve would also be possible if static point midway is included.
					CubicCurve2D[] curves = curveFromControlPoints(shadowOffX,shadowOffY,mp);
					g2d.draw(curves[0]);
					g2d.draw(curves[1]);
					curves = curveFromControlPoints(-shadowOffX,-shadowOffY,mp);
					g2d.draw(curves[0]);
					g2d.draw(curves[1]);
				}
				
				g2d.setColor(drawColor);
				CubicCurve2D[] curves = curveFromControlPoints(0,0,mp);
				g2d.draw(curves[0]);
				g2d.draw(curves[1]);
			}
		}
		else { /* draw rect */
			// The rect type is drawn as a polyline through the control points in list order. An
			// empty list makes it.next() throw NoSuchElementException.
			Iterator<Point> it=ctrlpoints.iterator();
			Point p1=it.next();
			Point p2 = null;
			while (it.hasNext()) {
				p2 = it.next();
	        	if (drawShadow) {
	        		g2d.setColor(shadowColorToDraw);
	        		//TODO: get double offset in FP
	        		g2d.drawLine(p1.x + shadowOffX,p1.y + shadowOffY,
	        				p2.x + shadowOffX, p2.y + shadowOffY);
	        		g2d.drawLine(p1.x - shadowOffX,p1.y - shadowOffY,
	        				p2.x - shadowOffX, p2.y - shadowOffY);
	        	}
	        	g2d.setColor(drawColor);
	        	g2d.drawLine(p1.x,p1.y,p2.x,p2.y);
	        	p1=p2;
			}
			
		}
	}

	// ends paintcomponent
	/**
	 * Gets the distance to curve.
	 *
	 * @param point the point
	 * @param curve the curve
	 * @return the distance to curve
	 */
	private double getDistanceToCurve(Point point, CubicCurve2D curve) {

		double flatness = 0.01;

		// Flattening with tolerance 0.01 turns the curve into short line segments.
		PathIterator pit = curve.getPathIterator(null, flatness);
		double coords[] = new double[6];
		Point2D.Double p = new Point2D.Double();
		double minDist = Double.MAX_VALUE;
		while (pit.isDone() == false) {
			int type = pit.currentSegment(coords);
			switch (type) {
			case PathIterator.SEG_CLOSE: // flatten won't return this?
				break;
			case PathIterator.SEG_MOVETO:
				break;
			case PathIterator.SEG_LINETO:
			case PathIterator.SEG_QUADTO:
			case PathIterator.SEG_CUBICTO:
				break;
			default:
				System.err.println("unexpected segment type: " + type);
			}
			// Distance is measured to the segment end points, not to the segments themselves, so
			// the result is the distance to the nearest flattened vertex. The switch above has no
			// effect beyond logging unknown segment types.
			double distance = Point2D.distance(coords[0], coords[1], point.x,
					point.y);
			if (distance < minDist) {
				minDist = distance;
				p.x = coords[0];
				p.y = coords[1];
			}
			pit.next();
		}
		return Point2D.distance(p.x, p.y, point.x, point.y);
	}

 
	/**
	 * Checks if is on pipe.
	 *
	 * @param pt the pt
	 * @return true, if is on pipe
	 */
	public boolean isOnPipe(Point pt) {
		// The hit tolerance is 25 pixels in this component's coordinates, the same space the
		// control points are drawn in.
		double hit=25;
		// Hit testing picks the shape from drawBezier, while painting picks it from type. setType
		// sets both, so the two agree.
		if (drawBezier) { // Bezier & 1 mid point
			if (ctrlpoints.size() == 4) { /* curve with no midpoint */

				CubicCurve2D[] curves = curveFromControlPoints(0,0,null);
				double dist = getDistanceToCurve(pt, curves[0]);
				if (dist < hit) {
					return true;
				}
			}
			else { /* curve with midpoint */
				int mx=(int) Math.round(Math.abs(ctrlpoints.get(2).getX()+ctrlpoints.get(3).getX())/2);
				Point mp = new Point(mx,ctrlpoints.get(3).y);
	        	CubicCurve2D[] curves = curveFromControlPoints(0,0,mp);
	    		double dist=getDistanceToCurve(pt, curves[0]);
	    		if (dist<hit) {
	    			return true;
	    		}
	        	dist=getDistanceToCurve(pt, curves[1]);
	    		if (dist<hit) {
	    			return true;
	    		}
			}
		}
		else { /* draw rect */
			Iterator<Point> it=ctrlpoints.iterator();
			Point p1=it.next();
			Point p2 = null;
			while (it.hasNext()) {
				p2 = it.next();
				Line2D.Double line=new Line2D.Double(p1.x,p1.y,p2.x,p2.y);
				p1=p2;
				// ptSegDist measures to the segment, so a point beyond its end is no hit.
				double dist=line.ptSegDist(pt);
				if (dist<hit) {
					return true;
				}	
			}

		}

		return false;
	}

	/* (non-Javadoc)
	 * @see mpipeline.canvas.MElement#rectHits(java.awt.Polygon)
	 */
	// TODO: what is the best way to detect if a curve is within a polygon?
	// this should be good if bezier curve has the same origin and endpoint
	// otherwise not.
	public boolean rectHits(Polygon rband) {
		
		// detect if we are IN rband
		if (rband.intersects(getBounds())) { 
			// The test uses the pipe's whole bounding rectangle, so a rubber band touching an
			// empty corner of the bounds selects the pipe.
			return true;
		}
		
		return false;
	}
	/**
	 * Toggle selected.
	 */
	// This toggles the state of the pipe to selected or not selected
	public void toggleSelected() {
		setSelected(!selected);
	}

	/**
	 * Handles key events for the pipe; shift with left/right arrow
	 * shifts the mid offset.
	 */
	private class MPipeKeyEvents implements Serializable, KeyListener {
		public void keyTyped(KeyEvent e) {
		}

		public void keyPressed(KeyEvent e) {
			if (e.isShiftDown()) {
				if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					// Shift+Left moves the mid offset by -5 and Shift+Right by +5. Up and Down do
					// nothing.
					midoffset = midoffset - 5;
					updatePipe();
				}
				if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					midoffset = midoffset + 5;
					updatePipe();
				}
				if (e.getKeyCode() == KeyEvent.VK_UP) {
				}
				if (e.getKeyCode() == KeyEvent.VK_DOWN) {
				}

			}
		}

		public void keyReleased(KeyEvent e) {

		}

	}

	// This class handles the mouse events for the pipe
	// we need to be able to forward events back to parent container
	/**
	 * Handles mouse events for the pipe and forwards those not on the
	 * pipe to the parent canvas in canvas coordinates.
	 */
	private class MPipeMouseEvents implements Serializable, MouseListener,
			MouseMotionListener {

		/**
		 * Instantiates a new m pipe mouse events.
		 */
		public MPipeMouseEvents() {
		}

		/**
		 * using this to decide if to propogate event to canvas.
		 *
		 * @param me the me
		 */
		// Idea here is that we only want this element to deal with this if it
		// is really part of the pipe
		public void mouseClicked(MouseEvent me) {
			// Clicks off the curve but inside the rectangular bounds are re-sent to the canvas.
			// Adding the pipe's position converts them to canvas coordinates: a click at (5, 7) on
			// a pipe at (100, 40) becomes (105, 47).
			if (!isOnPipe(me.getPoint())) {
				Point pt = me.getPoint();
				MCanvas c = (MCanvas) getParent();
				int newX = getX() + pt.x;
				int newY = getY() + pt.y;
				MouseEvent transformed = new MouseEvent(c,
						MouseEvent.MOUSE_CLICKED, me.getWhen(),
						me.getModifiers(), newX, newY, me.getClickCount(),
						me.isPopupTrigger(), me.getButton());
				c.dispatchEvent(transformed);
			}
		}

		/**
		 * Mouse entered.
		 *
		 * @param me the me
		 */
		// Set the crosshair cursor when mouse enters pipe
		public void mouseEntered(MouseEvent me) {
			setCursor(java.awt.Cursor
					.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		}

		/* (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
		 */
		// Turn off highlight when mouse leave pipe
		public void mouseExited(MouseEvent me) {
			// Leaving the component clears the highlight, since mouseMoved no longer fires for
			// this pipe.
			setHighlight(false);
		}

		/**
		 * Mouse pressed.
		 *
		 * @param me the me
		 */
		public void mousePressed(MouseEvent me) {
			// Is there a popup here?
			if (me.isPopupTrigger() && isOnPipe(me.getPoint())) {
				// A popup trigger off the curve is forwarded to the canvas like any other press.
				myContextMenu.show(me.getComponent(), me.getX(), me.getY());
			} else { // send an event to parent
				// Transform event to canvas coords
				Point pt = me.getPoint();
				MCanvas c = (MCanvas) getParent();
				int newX = getX() + pt.x;
				int newY = getY() + pt.y;
				MouseEvent transformed = new MouseEvent(c,
						MouseEvent.MOUSE_PRESSED, me.getWhen(),
						me.getModifiers(), newX, newY, me.getClickCount(),
						me.isPopupTrigger(), me.getButton());
				c.dispatchEvent(transformed);
				// TODO: think about this line to canvas fwd pattern - what
				// about propogation?
				// TODO: Do we need to fire(transformed)? Or just dispatch.
			}
		}

		/**
		 * Mouse released.
		 *
		 * @param me the me
		 */
		public void mouseReleased(MouseEvent me) {
			// A release on the curve toggles selection unless the context menu is open. Without
			// shift the canvas selection is cleared first; with shift other selected pipes stay
			// selected.
			if (isOnPipe(me.getPoint()) && !myContextMenu.isVisible()) {
				// The source is an MPipe because this listener is added to its own pipe in
				// setupMPipe.
				MPipe p = (MPipe) me.getSource();
				MCanvas c = (MCanvas) getParent();
				// The state is captured before clearSelection, so the toggle below is based on the
				// state before any clearing.
				boolean mystate = selected; // my previous selected state
				if (!me.isShiftDown()) {
					// User wants to select this pipe TODO: should implement
					// selection policy here...
					c.clearSelection();
				}
				c.addToSelectedPipes(p);
				MPipe.this.setSelected(!mystate);
				p.repaint();
			} else if (me.isPopupTrigger()) {
				myContextMenu.show(me.getComponent(), me.getX(), me.getY());
			} else {
				dragStart = null;
				Point pt = me.getPoint();
				MCanvas c = (MCanvas) getParent();
				int newX = getX() + pt.x;
				int newY = getY() + pt.y;
				MouseEvent transformed = new MouseEvent(c,
						MouseEvent.MOUSE_RELEASED, me.getWhen(),
						me.getModifiers(), newX, newY, me.getClickCount(),
						me.isPopupTrigger(), me.getButton());
				c.dispatchEvent(transformed);
			}
		}

		/**
		 * Mouse dragged.
		 *
		 * @param me the me
		 */
		public void mouseDragged(MouseEvent me) {
			// forward drag event to MCanvas (NO selection actions here)
			Point pt = me.getPoint();
			// Drags are always forwarded, even when they start on the curve; selection happens
			// only on release.
			MCanvas c = (MCanvas) getParent();
			int newX = getX() + pt.x;
			int newY = getY() + pt.y;
			MouseEvent transformed = new MouseEvent(c,
					MouseEvent.MOUSE_DRAGGED, me.getWhen(), me.getModifiers(),
					newX, newY, me.getClickCount(), me.isPopupTrigger(), me
							.getButton());
			c.dispatchEvent(transformed);
		}

		/**
		 * Mouse moved.
		 *
		 * @param me the me
		 */
		public void mouseMoved(MouseEvent me) {
			// Moving onto the curve highlights it and is not forwarded. Moving off clears the
			// highlight and forwards the move to the canvas.
			if (isOnPipe(me.getPoint())) {
				setHighlight(true);
			} else {
				setHighlight(false);
				// forward event
				Point pt = me.getPoint();
				MCanvas c = (MCanvas) getParent();
				int newX = getX() + pt.x;
				int newY = getY() + pt.y;
				MouseEvent transformed = new MouseEvent(c,
						MouseEvent.MOUSE_MOVED, me.getWhen(), me.getModifiers(),
						newX, newY, me.getClickCount(), me.isPopupTrigger(), me
								.getButton());
				c.dispatchEvent(transformed);
			}
		}

	}

	/**
	 * Gets the defaultColor.
	 *
	 * @return the defaultColor
	 */
	public static Color getDefaultColor() {
		return defaultColor;
	}

	/**
	 * Sets the default color.
	 *
	 * @param defaultColor the new default color
	 */
	public static void setDefaultColor(Color defaultColor) {
		MPipe.defaultColor = defaultColor;
	}

	/**
	 * Gets the drag start.
	 *
	 * @return the drag start
	 */
	public Point getDragStart() {
		return dragStart;
	}

	/**
	 * Sets the drag start.
	 *
	 * @param dragStart the new drag start
	 */
	public void setDragStart(Point dragStart) {
		this.dragStart = dragStart;
	}

	/**
	 * Gets the my context menu.
	 *
	 * @return the my context menu
	 */
	public JPopupMenu getMyContextMenu() {
		return myContextMenu;
	}

	/**
	 * Sets the my context menu.
	 *
	 * @param myContextMenu the new my context menu
	 */
	public void setMyContextMenu(JPopupMenu myContextMenu) {
		this.myContextMenu = myContextMenu;
	}

	/**
	 * Gets the my mouse events.
	 *
	 * @return the myMouseEvents
	 */
	public MouseListener getMyMouseEvents() {
		return myMouseEvents;
	}

	/**
	 * Sets the my mouse events.
	 *
	 * @param myMouseEvents the myMouseEvents to set
	 */
	public void setMyMouseEvents(MouseListener myMouseEvents) {
		this.myMouseEvents = myMouseEvents;
	}

	/**
	 * Gets the default line thickness.
	 *
	 * @return the defaultLineThickness
	 */
	public float getDefaultLineThickness() {
		return defaultLineThickness;
	}

	/**
	 * Sets the default line thickness.
	 *
	 * @param defaultLineThickness the defaultLineThickness to set
	 */
	public void setDefaultLineThickness(float defaultLineThickness) {
		this.defaultLineThickness = defaultLineThickness;
	}

	/**
	 * Checks if is draw bezier.
	 *
	 * @return the drawBezier
	 */
	public boolean isDrawBezier() {
		return drawBezier;
	}

	/**
	 * Sets the draw bezier.
	 *
	 * @param drawBezier the drawBezier to set
	 */
	public void setDrawBezier(boolean drawBezier) {
		this.drawBezier = drawBezier;
	}

	/**
	 * Gets the g2d.
	 *
	 * @return the g2d
	 */
	public static Graphics2D getG2d() {
		return g2d;
	}

	/**
	 * Sets the g2d.
	 *
	 * @param g2d the g2d to set
	 */
	public static void setG2d(Graphics2D g2d) {
		MPipe.g2d = g2d;
	}

	/**
	 * Gets the highlight color.
	 *
	 * @return the highlightColor
	 */
	public Color getHighlightColor() {
		return highlightColor;
	}

	/**
	 * Sets the highlight color.
	 *
	 * @param highlightColor the highlightColor to set
	 */
	public void setHighlightColor(Color highlightColor) {
		this.highlightColor = highlightColor;
	}

	/**
	 * Gets the shadow color.
	 *
	 * @return the shadowColor
	 */
	public static Color getShadowColor() {
		return shadowColor;
	}

	/**
	 * Sets the shadow color.
	 *
	 * @param shadowColor the shadowColor to set
	 */
	public static void setShadowColor(Color shadowColor) {
		MPipe.shadowColor = shadowColor;
	}

	/**
	 * Gets the shadow off x.
	 *
	 * @return the shadowOffX
	 */
	public static int getShadowOffX() {
		return shadowOffX;
	}

	/**
	 * Sets the shadow off x.
	 *
	 * @param shadowOffX the shadowOffX to set
	 */
	public static void setShadowOffX(int shadowOffX) {
		MPipe.shadowOffX = shadowOffX;
	}

	/**
	 * Gets the shadow off y.
	 *
	 * @return the shadowOffY
	 */
	public static int getShadowOffY() {
		return shadowOffY;
	}

	/**
	 * Sets the shadow off y.
	 *
	 * @param shadowOffY the shadowOffY to set
	 */
	public static void setShadowOffY(int shadowOffY) {
		MPipe.shadowOffY = shadowOffY;
	}

	/**
	 * Checks if is shadow.
	 *
	 * @return the shadow
	 */
	public boolean isShadow() {
		return shadow;
	}

	/**
	 * Sets the shadow.
	 *
	 * @param shadow the shadow to set
	 */
	public void setShadow(boolean shadow) {
		this.shadow = shadow;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
		drawBezier = type == BEZIER_TYPE;
		curveTypeMenu.setState(type == BEZIER_TYPE);
	}

}
