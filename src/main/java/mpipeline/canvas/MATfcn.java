/*
 * A canvas block that holds a function name, shows it in a label along its top edge and in the
 * core's tooltip, and saves it as the "fcn" attribute of a "matfcn" XML element. Every constructor
 * but the copy one funnels into basicSetup, either through setupMATfcn, which first gives the
 * block a 60 by 60 size and one output port, or directly after the superclass has read an XML
 * node. setFcnName is the single point that keeps the label, tooltip and the parent canvas's
 * tables in step with the name. A mouse listener hands every event on to the parent canvas in
 * canvas coordinates, except a double click, which opens a dialog to edit the name.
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
import javax.swing.JOptionPane;

import mpipeline.main.MainWindow;
import mpipeline.utils.MXMLUtils;
import mpipeline.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MATfcn extends MElementWithPorts {
    /**
     * Starts empty so the top label and the saved attribute have text before any name is assigned.
     */
    private String fcnName = "";
    /**
     * Static, so shared by every instance; setupMATfcn uses these for both mySize and defaultSize.
     */
    private static int defaultWidth = 60;
    private static int defaultHeight = 60;
    
    /////////////////////////////////////////////
    public MATfcn(MATfcn srcBlock){
        super(srcBlock);
        // Assigned to the field directly rather than through setFcnName, so the canvas table
        // refresh is not attempted while the copy has no parent.
        fcnName = srcBlock.fcnName;
                
        setName(srcBlock.getName());
        
        // These minimums are what resizeMe enforces, whatever the caller passes.
        myMinWidth = 30;
        myMinHeight = 30;
        
        setOpaque(false);
        setVisible(true);
        setLayout(null);
        setBorder(notSelectedBorder);
        setDoubleBuffered(true);
        
        // scaleElement also lays out the function label from the copied name, before the label is
        // added below.
        scaleElement();
        
        setupHandles();
        
        setBlockCoreBounds();
        blockCore.setDefaultBackgroundColor(Color.MAGENTA);
        setIdleColor(Color.MAGENTA);
        blockCore.setMyBorder(BorderFactory.createLineBorder(Color.BLACK));
        add(blockCore);
        blockCore.setupBlockContextMenu();
        
        setupBlockNameView();
        add(nameView);
        add(fcnView);
        
        addMouseListener(new MyMouseEvents());
        addMouseMotionListener(new MyMouseEvents());
        
        revalidate();
        repaint();
    }

    /////////////////////////////////////////////
    @Override
    public void resizeMe(int dx, int dy, int minWidth, int minHeight) {
        // The caller's minWidth and minHeight are ignored in favour of this block's own myMinWidth
        // and myMinHeight; the function label is then re-laid out because its width follows
        // getWidth().
        super.resizeMe(dx, dy, myMinWidth, myMinHeight);
        setupFcnNameView();
        revalidate();
    }
    /////////////////////////////////////////////
    public MATfcn(){
        setupMATfcn();
    }
        
    /////////////////////////////////////////////
    public MATfcn(Point point){
        setupMATfcn();
        
        // Set after setupMATfcn so that the setLocation(0,0) done there does not stand, and the
        // following scaleElement call sees the new position.
        position.x = point.x;
        position.y = point.y;
                
        scaleElement();
        
        revalidate();
        repaint();
    }
    
    /////////////////////////////////////////////////
    public MATfcn(Rectangle rect){
        setupMATfcn();
        
        position.x = rect.x;
        position.y = rect.y;
        // The rectangle's size replaces the 60 by 60 default that setupMATfcn assigned.
        mySize.height=rect.height;
        mySize.width=rect.width;
        
        scaleElement();
        
        revalidate();
        repaint();
    }
    
    /////////////////////////////////////////////
    public MATfcn(MainWindow mainWindow,
                  Node node,
                  float curVer,
                  float fileVer){
        // Unlike setupMATfcn, this path does not call addOutput, setupPorts or setupHandles
        // itself.
        super(mainWindow,node,curVer,fileVer);
                                
        basicSetup();
        
        NamedNodeMap nm = node.getAttributes();
        
        // Reads the attribute that attachToDom writes; setFcnName then sets tooltip and label, and
        // its table refresh is skipped because the block has no parent yet inside the constructor.
        String fcn = MXMLUtils.getStringFromNode("fcn", nm, curVer, fileVer);
        setFcnName(fcn);
                
        setName(myName);
        scaleElement();
                
        revalidate();
        repaint();
    }
    
    /////////////////////////////////////////////

    private void basicSetup(){
        // Shared by setupMATfcn and the XML constructor; the core is bounded and added first, then
        // the name label at the bottom and the function label at the top.
        setVisible(true);
        setLayout(null);
        setOpaque(false); 
        
        setBlockCoreBounds();
        blockCore.setDefaultBackgroundColor(Color.MAGENTA);
        setIdleColor(Color.MAGENTA);
        blockCore.setMyBorder(BorderFactory.createLineBorder(Color.BLACK));
        add(blockCore);
        blockCore.setupBlockContextMenu();
        
        setupBlockNameView();
        add(nameView);
        
        setupFcnNameView();
        add(fcnView);
        
        // Two separate listener instances are registered; MyMouseEvents keeps no state, so either
        // can serve any event.
        addMouseListener(new MyMouseEvents());
        addMouseMotionListener(new MyMouseEvents());
    }
    
    /////////////////////////////////////////////
    private void setupMATfcn(){
        // Fields are set before basicSetup because it lays out views from the size and name;
        // setName in particular must precede basicSetup so setupBlockNameView shows "MAT Fcn".
        myMinWidth = 30;
        myMinHeight = 30;
        
        setBackground(null);
        mySize = new Dimension(defaultWidth,defaultHeight);
        defaultSize = new Dimension(defaultWidth,defaultHeight);
        setLocation(0,0);
        // Gives the block one output port and no inputs.
        addOutput();
        setupPorts(outputs);
        setName("MAT Fcn");
        
        basicSetup();
        
        revalidate();
        repaint();
        
        scaleElement();
        
        setupHandles();
    }
    
    /////////////////////////////////////////////
    @Override
    protected void setupBlockNameView(){
        // The name sits in a strip vMargin tall at the bottom, inset 5 pixels each side, so a
        // 60-wide block gets a 50-wide label at x=5.
        nameView.setText(getName());
        nameView.setBounds(5, getHeight()-vMargin, getWidth()-10, vMargin);
    }
    
    /////////////////////////////////////////////
    @Override
    public String paste(MCanvas canvas) {
        // The canvas decides the pasted block's name and returns it; the block is then marked
        // selected on both sides.
        String newname = canvas.addMATfcn(this);
        setSelected(true);
        canvas.addToSelected(this);
        return newname;
    }
    
    /////////////////////////////////////////////
    @Override
    public void display(){
        // The footer is padded with dashes to the header's length; for the name "MAT Fcn" the
        // header is 22 characters, so the footer is 22 dashes.
        String header="-------"+getName()+"--------";
        String footer="-";
        while(footer.length()<header.length())
            footer+="-";
        
        Utils.msg(header);
        Utils.msg("  fcn: "+fcnName);
        Utils.msg(footer);
    }

    /////////////////////////////////////////////
    @Override
    public void attachToDom(Document doc, Element docnode) {
        // The superclass writes its common data into the new element, not into docnode, and the
        // element is appended only after the fcn attribute is set.
        Element tnode = doc.createElement("matfcn");
        super.attachToDom(doc, tnode);
        tnode.setAttribute("fcn", ""+fcnName);
        docnode.appendChild(tnode);
    }

    /////////////////////////////////////////////
    @Override
    public void scaleElement(){
        // Superclass scaling runs first, then the function label's font follows scaleFactor and
        // its bounds follow the new width.
        super.scaleElement();
        
        fcnView.scaleFontSize(scaleFactor);
        setupFcnNameView();

        revalidate();
        repaint();
    }
    
    /////////////////////////////////////////////
    // Here go MATfcn-specific GET/SET methods

    /////////////////////////////////////////////
    public String getFcnName(){
        return(fcnName);
    }
    
    /////////////////////////////////////////////
    public void setFcnName(String fcnName){
        this.fcnName = fcnName;
        
        // The tooltip on the core keeps the full name visible even when the label is too narrow.
        blockCore.setToolTipText(fcnName);
        
        setupFcnNameView();

        // See if we have to update parameters table
        MCanvas canvas = (MCanvas)getParent();
        // getParent() is null while the block is not yet on a canvas, as during the XML
        // constructor, so the refresh is skipped then.
        if( canvas != null )
            canvas.updatePropertiesAndParametersTables(canvas.getSelectedElements());
    }
    
    ///////////////////////////////////////////////////////
    // Here go MATfcn-specific METHODS
    private MBlockAlgoLabel fcnView = new MBlockAlgoLabel("");
    /**
     * Mirrors the name label but at the top strip, also inset 5 pixels each side, so the two
     * labels share the block's width.
     */
    private void setupFcnNameView(){
        fcnView.setText(this.fcnName);
        fcnView.setBounds(5, 0, getWidth()-10, vMargin);
    }
    
    /////////////////////////////////////////////
    private void getNewFcn(){
        // Cancel returns null and leaves the name unchanged; an empty entry is accepted and clears
        // it.
        String response = JOptionPane.showInputDialog(null, "Edit function", getFcnName());
        if( response!=null )
            setFcnName(response);
    }
    
    ///////////////////////////////////////////////////////
    @SuppressWarnings("serial")
    private class MyMouseEvents implements MouseListener, MouseMotionListener, Serializable {
        
        /////////////////////////////////////////////
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double click still delivers its first single click, which is forwarded to the
            // canvas; only the second one opens the edit dialog.
            if( e.getClickCount() == 2 ){
                getNewFcn();
            } else {            
                // Event coordinates are relative to this block, so the block's own position is
                // added; a click at (10,5) on a block at (100,40) reaches the canvas at (110,45).
                Point point = e.getPoint();
                MCanvas canvas = (MCanvas)MATfcn.this.getParent();
                int ax = MATfcn.this.getX()+point.x;
                int ay = MATfcn.this.getY()+point.y;
                MouseEvent newe = new MouseEvent(canvas,
                                                MouseEvent.MOUSE_CLICKED,
                                                e.getWhen(),
                                                e.getModifiers(),
                                                ax,
                                                ay,
                                                e.getClickCount(),
                                                e.isPopupTrigger(),
                                                e.getButton());
                // The new event has the canvas as source, so the canvas's own mouse handling
                // treats it like a click on its surface.
                canvas.dispatchEvent(newe);
            }
        }
        
        /////////////////////////////////////////////
        @Override
        public void mousePressed(MouseEvent e) {
            // Presses are forwarded the same way so the canvas can start selections and drags over
            // this block.
            Point point = e.getPoint();
            MCanvas canvas = (MCanvas)MATfcn.this.getParent();
            int ax = MATfcn.this.getX()+point.x;
            int ay = MATfcn.this.getY()+point.y;
            MouseEvent newe = new MouseEvent(canvas,
                                            MouseEvent.MOUSE_PRESSED,
                                            e.getWhen(),
                                            e.getModifiers(),
                                            ax,
                                            ay,
                                            e.getClickCount(),
                                            e.isPopupTrigger(),
                                            e.getButton());
            canvas.dispatchEvent(newe);
        }
        
        /////////////////////////////////////////////
        @Override
        public void mouseReleased(MouseEvent e) {
            // Forwarded so a press started on this block is also finished on the canvas.
            Point point = e.getPoint();
            MCanvas canvas = (MCanvas)MATfcn.this.getParent();
            int ax = MATfcn.this.getX()+point.x;
            int ay = MATfcn.this.getY()+point.y;
            MouseEvent newe = new MouseEvent(canvas,
                                            MouseEvent.MOUSE_RELEASED,
                                            e.getWhen(),
                                            e.getModifiers(),
                                            ax,
                                            ay,
                                            e.getClickCount(),
                                            e.isPopupTrigger(),
                                            e.getButton());
            canvas.dispatchEvent(newe);
        }
        
        /////////////////////////////////////////////
        @Override
        public void mouseEntered(MouseEvent e) {
            // Entering the block is reported to the canvas with the point translated into canvas
            // coordinates.
            Point point = e.getPoint();
            MCanvas canvas = (MCanvas)MATfcn.this.getParent();
            int ax = MATfcn.this.getX()+point.x;
            int ay = MATfcn.this.getY()+point.y;
            MouseEvent newe = new MouseEvent(canvas,
                                            MouseEvent.MOUSE_ENTERED,
                                            e.getWhen(),
                                            e.getModifiers(),
                                            ax,
                                            ay,
                                            e.getClickCount(),
                                            e.isPopupTrigger(),
                                            e.getButton());
            canvas.dispatchEvent(newe);
        }
        
        /////////////////////////////////////////////
        @Override
        public void mouseExited(MouseEvent e) {
            // Leaving the block is likewise reported to the canvas.
            Point point = e.getPoint();
            MCanvas canvas = (MCanvas)MATfcn.this.getParent();
            int ax = MATfcn.this.getX()+point.x;
            int ay = MATfcn.this.getY()+point.y;
            MouseEvent newe = new MouseEvent(canvas,
                                            MouseEvent.MOUSE_EXITED,
                                            e.getWhen(),
                                            e.getModifiers(),
                                            ax,
                                            ay,
                                            e.getClickCount(),
                                            e.isPopupTrigger(),
                                            e.getButton());
            canvas.dispatchEvent(newe);
        }
        
        /////////////////////////////////////////////
        @Override
        public void mouseDragged(MouseEvent e) {
            // Drags are re-based to canvas coordinates so movement over the block reads as
            // movement across the canvas.
            Point point = e.getPoint();
            MCanvas canvas = (MCanvas)MATfcn.this.getParent();
            int ax = MATfcn.this.getX()+point.x;
            int ay = MATfcn.this.getY()+point.y;
            MouseEvent newe = new MouseEvent(canvas,
                                            MouseEvent.MOUSE_DRAGGED,
                                            e.getWhen(),
                                            e.getModifiers(),
                                            ax,
                                            ay,
                                            e.getClickCount(),
                                            e.isPopupTrigger(),
                                            e.getButton());
            canvas.dispatchEvent(newe);
        }
        
        /////////////////////////////////////////////
        @Override
        public void mouseMoved(MouseEvent e) {
            // Plain moves are forwarded too, so the canvas keeps tracking the pointer while it is
            // over this block.
            Point point = e.getPoint();
            MCanvas canvas = (MCanvas)MATfcn.this.getParent();
            int ax = MATfcn.this.getX()+point.x;
            int ay = MATfcn.this.getY()+point.y;
            MouseEvent newe = new MouseEvent(canvas,
                                            MouseEvent.MOUSE_MOVED,
                                            e.getWhen(),
                                            e.getModifiers(),
                                            ax,
                                            ay,
                                            e.getClickCount(),
                                            e.isPopupTrigger(),
                                            e.getButton());
            canvas.dispatchEvent(newe);
        }
    }
    
    ///////////////////////////////////////////////////////
}
