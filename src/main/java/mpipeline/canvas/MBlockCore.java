/*
 * Renders one pipeline element's body on the canvas, gives it a right-click menu and passes its
 * mouse input on. paintComponent draws the parent element's state on top of the background: the
 * execution progress bar or the inactive fill, plus markers for not keeping the result, modifying
 * input or attaching a workbench. setupBlockContextMenu picks menu items by the parent's type and
 * wires each item to a listener that acts on the parent element or on the canvas that holds it.
 * MBlockCoreMouseEvents opens that menu and forwards other mouse events, with shifted coordinates,
 * to the parent or to the canvas. Most of this code casts getParent(), so the core must sit inside
 * an element on a canvas before the menu is built or used.
 */
package mpipeline.canvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import mpipeline.main.MainWindow;
import mpipeline.utils.Utils;

/**
 * This is the drawing panel used for the bulk of the MBlock "drawing layer".
 * Its bounds should conform to those of its parent.
 */
public class MBlockCore extends JPanel implements java.io.Serializable {
    /**
     * setupBlockContextMenu fills this menu, and the mouse handlers show it on a popup trigger;
     * both read the field at each use, so a replacement menu is picked up there.
     */
    protected JPopupMenu    blockCoreContextMenu = new JPopupMenu();
    /**
     * This is the fraction of the width that paintComponent fills with the executed color, and no
     * range check is done here. For example, 0.5 on a 101-pixel-wide core fills Math.round(50.5) =
     * 51 pixels.
     */
    protected float         progress = 0;
    /**
     * This is the resting background color; mouseExited restores it after the hover darkening.
     */
    protected Color         color = new Color(170, 200, 255);
    protected Border        myBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.LIGHT_GRAY, Color.darkGray);
    /**
     * Each core creates its listener objects once and keeps them. setupBlockContextMenu attaches
     * them to the items again on every rebuild, so a listener replaced through a setter takes
     * effect at the next rebuild.
     */
    protected ActionListener  bcEditPlistListener = new blockcoreEditPlistListener();
    protected ActionListener  bcDeleteListener = new blockcoreDeleteActionListener();
    protected ActionListener  bcDeleteMyPipesListener = new blockcoreDeleteMyPipesActionListener();
    protected ActionListener  bcAddInputListener = new blockcoreAddInputActionListener();
    protected ActionListener  bcAddOutputListener = new blockcoreAddOutputActionListener();
    protected ActionListener  bcBringForwardListener = new blockcoreBringForwardActionListener();
    protected ActionListener  bcSendBackwardListener = new blockcoreSendBackwardActionListener();
    protected ActionListener  bcToggleKeepResultListener = new blockcoreToggleKeepResultListener();
    protected ActionListener  bcToggleCommentOutListener = new blockcoreToggleCommentOutListener();
    protected ActionListener  bcCopyListener = new blockcoreCopyActionListener();
    protected ActionListener  bcDuplicateListener = new blockcoreDuplicateActionListener();
    protected ActionListener  bcHelpListener = new blockcoreHelpActionListener();
    protected ActionListener  bcColorListener = new blockcoreColorActionListener();
    protected ActionListener  bcCreateSubsystemListener = new blockcoreCreateSubsystemListener();
    protected ActionListener  bcDefaultSizeListener = new blockcoreDefaultSizeActionListener();
    protected ActionListener  bcSetNameListener = new blockcoreSetNameListener();
    protected ActionListener  bcPutOnShelfListener = new blockcorePutOnShelfListener();
    protected JMenuItem     editPlistMenuItem = new JMenuItem( "Edit parameters" );
    protected JMenuItem     addInputMenuItem = new JMenuItem( "Add input" );
    protected JMenuItem     addOutputMenuItem = new JMenuItem( "Add output" );
    protected JMenuItem     bringForwardMenuItem = new JMenuItem( "Bring forward" );
    protected JMenuItem     sendBackwardMenuItem = new JMenuItem( "Send backward" );
    protected JMenuItem     copyMenuItem = new JMenuItem( "Copy" );
    protected JMenuItem     duplicateMenuItem = new JMenuItem( "Duplicate" );
    protected JMenuItem     helpMenuItem = new JMenuItem( "Help" );
    protected JMenuItem     deleteMenuItem = new JMenuItem( "Delete me" );
    protected JMenuItem     deleteMyPipesMenuItem = new JMenuItem( "Delete my pipes" );
    protected JMenuItem     setMyNameMenuItem = new JMenuItem( "Set name" );
    protected JMenuItem     colorMenuItem = new JMenuItem( "Set output pipe color" );
    protected JMenuItem     createSubsystemMenuItem = new JMenuItem( "Create subsystem" );
    protected JMenuItem     shelfMenuItem = new JMenuItem( "Put on shelf" );
    /**
     * setupCore does not apply this cursor; mouseEntered sets it on each hover.
     */
    protected Cursor        myCursor =
        new Cursor(Cursor.HAND_CURSOR);
    /**
     * mouseExited sets this cursor back when the pointer leaves.
     */
    protected Cursor        defaultCursor =
        new Cursor(Cursor.DEFAULT_CURSOR);
    protected JMenuItem     defaultSizeMenuItem = new JMenuItem( "Default Size" );
    /**
     * The toggle listener reads this item's checked state, so the item has to reflect the
     * element's flag. setupCore sets its initial state.
     */
    protected JCheckBoxMenuItem  toggleKeepResultMenuItem = new JCheckBoxMenuItem( "Toggle keep result" );
    /**
     * The comment-out listener reads this state after a click; nothing in this class sets it from
     * the element.
     */
    protected JCheckBoxMenuItem  toggleCommentOutMenuItem = new JCheckBoxMenuItem( "Block inactive" );
    /**
     * Only setupCore sets this, from the os.name property; paintComponent reads it before drawing
     * the markers.
     */
    private boolean antialiasRendering = false;

    /** Copy constructor; takes over the color and progress of another core.
     ** @param bc
     **/
    public MBlockCore(MBlockCore bc) {
        setupCore();
        // Color objects are immutable, so sharing the reference with the source core is harmless.
        // The menu is not copied, and setupBlockContextMenu must run again for this core.
        color = bc.color;
        progress = bc.progress;
        // setupCore has already applied the field's initial color, so the copied color has to be
        // applied here to replace it.
        setBackground( color );
    }

    public MBlockCore() {
        setupCore();
    }

    public MBlockCore(Color c) {
        color = c;
        setupCore();
    }

    /**
     * Runs before the copy constructor assigns its fields, so the background and border use
     * whatever color the field holds at this point; the copy constructor then sets the copied
     * color as the background. The Color constructor assigns first, so its color is used here.
     */
    private void setupCore() {
        setBackground( color );
        setVisible( true );
        setBorder( myBorder );

        // The handler class has no fields, so separate instances for button events and motion
        // events behave the same as one shared instance.
        addMouseListener( new MBlockCoreMouseEvents() );
        addMouseMotionListener( new MBlockCoreMouseEvents() );

        String systemName = System.getProperty("os.name");
        // Antialiasing is enabled only when os.name equals one fixed value or starts with another;
        // on any other system the markers are drawn without it.
        if (systemName.equals("Mac OS X") || systemName.startsWith("Windows")) {
            antialiasRendering = true;
        }

        // This runs before the core is added to an element, so keepResult() finds no parent and
        // returns true, and the item starts checked.
        toggleKeepResultMenuItem.setState(keepResult());
    }

    /** Paints the execution progress (or the commented-out state) and the
     ** markers for blocks that do not keep their result, modify their input
     ** or attach a workbench.
     ** @param g
     **/
    @Override
	public void paintComponent(Graphics g) {
        // The panel's own background paints first, including the darker hover shade, and
        // everything below draws over it.
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        // The parent must be an MElement, or this cast fails. With no parent the cast passes on
        // null, the instanceof test fails, and only the background and any markers are painted.
        MElement el = (MElement)getParent();
        if (el instanceof MElementWithPorts){
        	MElementWithPorts elp = (MElementWithPorts)el;
        	// An inactive element is filled over its whole area, which hides the progress bar.
        	if(elp.isCommentedOut()){
        		g2d.setColor(elp.getCommentedOutColor());
        		g2d.fillRect( 0, 0, getWidth(), getHeight() );
        	}else{
        		g2d.setColor(elp.getExecutedColor());
        		g2d.fillRect( 0, 0, Math.round( progress*getWidth() ), getHeight() );
        	}
        }
        // The hint is set after the rectangle fills, so it affects only the cross, dot and frame
        // drawn below.
        if (antialiasRendering) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        }
        // An element that does not keep its result gets a black cross from corner to corner, drawn
        // with a 2-pixel stroke.
        if (!keepResult()) {
            int w = Math.round(getWidth());
            int h = Math.round(getHeight());
            g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g2d.setColor(Color.black);
            g2d.drawLine(0, 0, w, h);
            g2d.drawLine(w, 0, 0, h);
        }

        // The dot is 10 pixels wide and centred. For example, an 80x40 core places it at (35, 15).
        if (willModify()) {
            g2d.setColor(Color.black);
            g2d.fillOval( getWidth()/2 - 5, getHeight()/2 - 5, 10, 10);
        }
        if (willAttachWorkbench()) {
            g2d.setColor(Color.black);
            // The same value serves as the stroke width and as the inset. The stroke is centred on
            // the path, so on a 100-pixel-wide core the left edge covers x = 2 to 6 and the
            // rectangle is 92 wide.
            int lw = 4;
            g2d.setStroke(new BasicStroke(lw, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g2d.drawRect(lw, lw, getWidth() - 2 * lw, getHeight() - 2 * lw);
        }
    }

    /**
     * Only MBlock parents can report a workbench; other element types and a null parent give
     * false. A parent that is not an MElementWithPorts makes the cast throw.
     */
    private boolean willAttachWorkbench() {
        MElementWithPorts e = (MElementWithPorts)getParent();
        if(e instanceof MBlock){
            MBlock b = (MBlock)e;
            return b.isAttachWorkbench();
        }
        return false;
    }

    /**
     * This follows the same pattern as willAttachWorkbench, but reports the modifier flag of an
     * MBlock parent.
     */
    private boolean willModify() {
        MElementWithPorts e = (MElementWithPorts)getParent();
        if(e instanceof MBlock){
            MBlock b = (MBlock)e;
            return b.isModifier();
        }
        return false;

    }

    /**
     * This reads the parent's keepResult field directly. When there is no parent it answers true,
     * so no cross is drawn and the menu item starts checked.
     */
    private boolean keepResult() {
        MElementWithPorts e = (MElementWithPorts)getParent();
        if (e != null) {
            if (e.keepResult) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /** Builds the context menu for this <code>MBlockCore</code>, depending on
     ** the kind of element it belongs to.
     **/
    public void setupBlockContextMenu(){
        // The menu is cleared first, its items' listeners with it, so that calling this again
        // rebuilds it rather than appending a second set of items or listeners.
        for( Component item : blockCoreContextMenu.getComponents() )
            if( item instanceof JMenuItem )
                for( ActionListener l : ((JMenuItem)item).getActionListeners() )
                    ((JMenuItem)item).removeActionListener( l );
        blockCoreContextMenu.removeAll();
        // If there is no parent, el is null and every negated instanceof test passes, so the
        // type-based exclusions below do not remove anything.
        MElementWithPorts el = (MElementWithPorts)getParent();
        // These four element types get no Add input entry.
        if( !(el instanceof MATBlock) && !(el instanceof MConstant) && !(el instanceof PipelineBlock) && !(el instanceof Demux) ){
	        addInputMenuItem.addActionListener( bcAddInputListener );
	        blockCoreContextMenu.add( addInputMenuItem );
        }
        // Add output uses a different set of four excluded types; MATBlock and Demux keep this
        // entry.
        if( !(el instanceof MConstant) && !(el instanceof PipelineBlock) && !(el instanceof Mux) && !(el instanceof ToWorkspace) ){
	        addOutputMenuItem.addActionListener( bcAddOutputListener );
	        blockCoreContextMenu.add( addOutputMenuItem );
        }
        blockCoreContextMenu.add( new JSeparator() );
        copyMenuItem.addActionListener( bcCopyListener );
        blockCoreContextMenu.add( copyMenuItem );
        duplicateMenuItem.addActionListener( bcDuplicateListener );
        blockCoreContextMenu.add( duplicateMenuItem );
        // Help is offered only for MBlock parents, because its listener casts the parent to
        // MBlock.
        if ( getParent() instanceof MBlock ) {
        	helpMenuItem.addActionListener( bcHelpListener );
        	blockCoreContextMenu.add( helpMenuItem );
        }
        deleteMenuItem.addActionListener( bcDeleteListener );
        blockCoreContextMenu.add( deleteMenuItem );
        // MConstant is also left out of the pipe colour and keep-result entries further down.
        if( !(el instanceof MConstant) ){
        	deleteMyPipesMenuItem.addActionListener( bcDeleteMyPipesListener );
        	blockCoreContextMenu.add( deleteMyPipesMenuItem );
        }
        blockCoreContextMenu.add( new JSeparator() );
        setMyNameMenuItem.addActionListener( bcSetNameListener );
        blockCoreContextMenu.add( setMyNameMenuItem );
        if( !(el instanceof MConstant) ){
        	colorMenuItem.addActionListener( bcColorListener );
        	blockCoreContextMenu.add( colorMenuItem );
        }
        blockCoreContextMenu.add( new JSeparator() );
        defaultSizeMenuItem.addActionListener( bcDefaultSizeListener );
        blockCoreContextMenu.add( defaultSizeMenuItem );
        if( !(el instanceof MConstant) ){
        	toggleKeepResultMenuItem.addActionListener( bcToggleKeepResultListener );
        	blockCoreContextMenu.add( toggleKeepResultMenuItem );
        }
        toggleCommentOutMenuItem.addActionListener( bcToggleCommentOutListener );
        blockCoreContextMenu.add( toggleCommentOutMenuItem );
        bringForwardMenuItem.addActionListener( bcBringForwardListener );
        blockCoreContextMenu.add( bringForwardMenuItem );
        sendBackwardMenuItem.addActionListener( bcSendBackwardListener );
        blockCoreContextMenu.add( sendBackwardMenuItem );
        createSubsystemMenuItem.addActionListener( bcCreateSubsystemListener );
        blockCoreContextMenu.add( createSubsystemMenuItem );
        // Put on shelf is offered only for subsystems, because its listener casts the parent to
        // MSubsystem.
        if( el instanceof MSubsystem ) {
            shelfMenuItem.addActionListener( bcPutOnShelfListener );
            blockCoreContextMenu.add( shelfMenuItem );
        }
    }

    /**
     * Unlike setColor, this applies the colour straight away and repaints, and mouseExited keeps
     * using it afterwards.
     */
    public void setDefaultBackgroundColor( Color c ){
        color = c;
        setBackground(color);
        repaint();
    }

    public Color getDefaultBackgroundColor(){
    	return color;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Begin nested class definitions.
    ///////////////////////////////////////////////////////////////////////////
    private class blockcoreSetNameListener implements ActionListener, java.io.Serializable {
        public blockcoreSetNameListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            // A missing parent or a missing canvas makes the action do nothing.
            MElementWithPorts b = (MElementWithPorts)getParent();
            if( b != null ){
                MCanvas c = (MCanvas)b.getParent();
                if( c != null ){
                    String response = JOptionPane.showInputDialog( null, "Edit name", b.getName() );
                    // Cancel returns null and an unchanged name is skipped, so neither reaches the
                    // canvas name check.
                    if( (response == null) || response.equals( b.getName() ) )
                        return;
                    // The canvas may return a different name than the one typed, and that returned
                    // name is the one stored.
                    response = c.checkBlockName( response );
                    // A subsystem's inner canvas takes the same name, so the two names stay in
                    // step.
                    if( b instanceof MSubsystem ){
                    	MSubsystem ss = (MSubsystem)b;
                    	ss.setName( response );
                    	MCanvas ssc = ss.getCanvas();
                    	ssc.setName( response );
                	}else{
                		b.setName( response );
                	}
                }
            }
        }
    }

    private class blockcorePutOnShelfListener implements ActionListener, java.io.Serializable {
        public blockcorePutOnShelfListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            MElementWithPorts el = (MElementWithPorts)getParent();
            if( el != null ){
                MCanvas c = (MCanvas)el.getParent();
                if( c != null ){
                    MainWindow mw = c.getMainWindow();
                    // This is reached only when the parent is an MSubsystem, since
                    // setupBlockContextMenu adds the item only for that type.
                    mw.addSubsystemToShelf( (MSubsystem)el );
                }
            }
        }
    }

    private class blockcoreCreateSubsystemListener implements ActionListener, java.io.Serializable {
        public blockcoreCreateSubsystemListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            MElementWithPorts b = (MElementWithPorts)getParent();
            if( b != null ){
                MCanvas c = (MCanvas)b.getParent();
                if( c != null ){
                    // This acts on the canvas selection rather than on this element alone;
                    // mousePressed decides what that selection holds when the menu opens.
                    c.createSubsystemEvent();
                }
            }
        }
    }

    private class blockcoreToggleKeepResultListener implements ActionListener, java.io.Serializable {
        public blockcoreToggleKeepResultListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            MElementWithPorts b = (MElementWithPorts)getParent();
            // A JCheckBoxMenuItem changes its state before notifying its action listeners, so
            // getState already returns the new value.
            b.setKeepResult(toggleKeepResultMenuItem.getState());
            if (b instanceof MSubsystem) {
            	MSubsystem ss = (MSubsystem)b;
            	MCanvas c = ss.getCanvas();
            	// For a subsystem, the same flag is also set on every block of its inner canvas.
            	c.setKeepForAllBlocks(toggleKeepResultMenuItem.getState());
            }
        }
    }

    private class blockcoreDefaultSizeActionListener implements ActionListener, java.io.Serializable {
        public blockcoreDefaultSizeActionListener() {}
        public void actionPerformed(ActionEvent evt) {
            MElementWithPorts b = (MElementWithPorts) getParent();
            // No null check is done here; the menu that fires this opens only from mouse events on
            // a displayed core, and the mouse handlers have already cast its parent.
            b.setToDefaultSize();
        }
    }

    private class blockcoreBringForwardActionListener implements ActionListener, java.io.Serializable {
        public blockcoreBringForwardActionListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            MElementWithPorts b = (MElementWithPorts)getParent();
            b.bringForward();
        }
    }

    private class blockcoreSendBackwardActionListener implements ActionListener, java.io.Serializable {
        public blockcoreSendBackwardActionListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            MElementWithPorts b = (MElementWithPorts)getParent();
            b.sendBackward();
        }
    }

    private class blockcoreCopyActionListener implements ActionListener, java.io.Serializable {
        public blockcoreCopyActionListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            // This uses MElementSelectable, the type the canvas selection methods take, rather
            // than MElementWithPorts.
            MElementSelectable b = (MElementSelectable)getParent();
            MCanvas c = (MCanvas)b.getParent();
            // Clearing, marking and then adding leaves a selection of exactly this element, so the
            // clipboard copy holds only it. The previous selection is lost.
            c.clearSelection();
            b.setSelected( true );
            c.addToSelected(b);
            Utils.dmsg("Copying block: " + b.toString() );
            c.copyElementsToClipBoard();
        }
    }

    private class blockcoreDuplicateActionListener implements ActionListener, java.io.Serializable {
        public blockcoreDuplicateActionListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            MElementSelectable b = (MElementSelectable)getParent();
            MCanvas c = (MCanvas)b.getParent();
            c.clearSelection();
            b.setSelected( true );
            c.addToSelected(b);
            Utils.dmsg("Duplicating block: " + b.toString() );
            // The clipboard is overwritten as part of duplicating, and the paste then works from
            // that single-element copy.
            c.copyElementsToClipBoard();
            c.pasteElementsFromClipBoard(40,40,true);
        }
    }


    private class blockcoreColorActionListener implements ActionListener, java.io.Serializable {
        public blockcoreColorActionListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            ColorActionPerformed(evt);
        }
        private void ColorActionPerformed(java.awt.event.ActionEvent evt) {
            // The dialog opens with no preset colour. Cancelling returns null, and that value is
            // passed as it is to every output port below.
            Color newColor = JColorChooser.showDialog( null, "Choose Output Pipe Color", null );
            MElementWithPorts b = (MElementWithPorts)getParent();
            // Only output ports change colour; each port applies the colour to its own pipes.
            Iterator<MPort> it = b.getOutputs().iterator();
            while( it.hasNext() ){
                MPort p = it.next();
                p.setMyPipesColor( newColor );
            }
        }
    }

    private class blockcoreDeleteMyPipesActionListener implements ActionListener, java.io.Serializable {
        public blockcoreDeleteMyPipesActionListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            DeleteActionPerformed(evt);
        }
        private void DeleteActionPerformed(java.awt.event.ActionEvent evt) {
            // This list stays empty, so the posted delete event describes only pipes, not
            // elements.
            ArrayList<MElementSelectable> els = new ArrayList<MElementSelectable>();
            // This collects every removed pipe in the order it was removed, so one event can cover
            // them all.
            ArrayList<MPipe> deletedPipes = new ArrayList<MPipe>();
            MElementWithPorts b = (MElementWithPorts)getParent();
            Utils.dmsg("Deleting pipes from: " + b.getName() );
            MCanvas c = (MCanvas)b.getParent();
            Iterator<MPort> it = b.getInputs().iterator();
            while( it.hasNext() ){
                MPort p = it.next();
                MNode n = p.getMynode();
                // A port without a node has no pipes and is skipped.
                if( n != null ){
                    ArrayList<MPipe> pipes = n.getPipes();
                    // deletePipe removes the pipe from the node's list
                    while( !pipes.isEmpty() ){
                        // Index 0 is always taken because the list shrinks after each deletion.
                        // For example, with three pipes the loop runs three times and ends when
                        // the list is empty.
                        MPipe pipe = pipes.get( 0 );
                        deletedPipes.add(pipe);
                        c.deletePipe( pipe );
                    }
                }
            }
            // Output ports are emptied in the same way; a pipe between two ports of this element
            // goes in the first pass, since deletePipe has already removed it from the node's
            // list.
            it = b.getOutputs().iterator();
            while( it.hasNext() ){
                MPort p = it.next();
                MNode n = p.getMynode();
                if( n != null ){
                    ArrayList<MPipe> pipes = n.getPipes();
                    while( !pipes.isEmpty() ){
                        MPipe pipe = pipes.get( 0 );
                       deletedPipes.add(pipe);
                        c.deletePipe( pipe );
                    }
                }
            }
            // The event is posted once, after all pipes are gone, with the complete list.
            c.postDeleteEvent(els, deletedPipes);
        }
    }

    private class blockcoreEditPlistListener implements ActionListener, java.io.Serializable {
        public blockcoreEditPlistListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            EditPlist(evt);
        }
        private void EditPlist(java.awt.event.ActionEvent evt) {
            MBlock b = (MBlock)getParent();
        }
    }

    private class blockcoreDeleteActionListener implements ActionListener, java.io.Serializable {
        public blockcoreDeleteActionListener() {
        }
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            DeleteActionPerformed(evt);
        }
        private void DeleteActionPerformed(java.awt.event.ActionEvent evt) {
            MElementWithPorts b = (MElementWithPorts)getParent();
            MCanvas c = (MCanvas)b.getParent();
            // mousePressed has already set the selection when the menu opened, so it normally
            // holds this element or a larger group that contains it.
            ArrayList<MElementSelectable> els = c.getSelectedElements();
            ArrayList<MPipe> pipes = c.getSelectedPipes();
            // The event is posted with the selection as it stood before removal. Only this core's
            // own element is then removed from the canvas.
            c.postDeleteEvent(els, pipes);
            c.removeElement( b );
            c.clearSelection();
            // An empty list is passed so the properties and parameters tables show nothing,
            // because nothing remains selected.
            c.updatePropertiesAndParametersTables(new ArrayList<>());
        }
    }

    private class blockcoreHelpActionListener implements ActionListener, java.io.Serializable {
        public blockcoreHelpActionListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            HelpActionPerformed(evt);
        }
        private void HelpActionPerformed(java.awt.event.ActionEvent evt) {
            // A null parent passes this cast, and the check below then skips the help call.
            MBlock b = (MBlock)getParent();
            if( b != null )
            	b.help();
        }
    }

    private class blockcoreToggleCommentOutListener implements ActionListener, java.io.Serializable {
        public blockcoreToggleCommentOutListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            MElementWithPorts b = (MElementWithPorts)getParent();
            // As with keep result, the checkbox has already changed its state when this listener
            // runs.
            b.commentOut(toggleCommentOutMenuItem.getState());
        }
    }

    private class blockcoreAddInputActionListener implements ActionListener, java.io.Serializable {
        public blockcoreAddInputActionListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            AddInputActionPerformed(evt);
        }
        private void AddInputActionPerformed(java.awt.event.ActionEvent evt) {
            MElementWithPorts b = (MElementWithPorts)getParent();
            // The element gets a new layout pass for the added port and a repaint to draw it.
            b.addInput();
            b.revalidate();
            b.repaint();
        }
    }

    private class blockcoreAddOutputActionListener implements ActionListener, java.io.Serializable {
        public blockcoreAddOutputActionListener() {}
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            AddOutputActionPerformed(evt);
        }
        private void AddOutputActionPerformed(java.awt.event.ActionEvent evt) {
            MElementWithPorts b = (MElementWithPorts)getParent();
            b.addOutput();
            b.revalidate();
            b.repaint();
        }
    }

    /** Forwards mouse events occurring in this core to the enclosing element
     ** (double clicks) or to the canvas, with coordinates translated
     ** accordingly, and shows the context menu on popup triggers.
     **/
    public class MBlockCoreMouseEvents implements java.io.Serializable, MouseListener, MouseMotionListener {

        public void mouseClicked(MouseEvent me) {
            // A double click goes to the parent element, translated by the core's offset inside
            // it. For example, a core at (10, 20) clicked at (5, 5) gives (15, 25).
            if( me.getClickCount() == 2 ){
                Point pt = me.getPoint();
                MElementWithPorts b = (MElementWithPorts)getParent();
                int newX = getX() + pt.x;
                int newY = getY() + pt.y;
                // The new event keeps the time, modifiers, click count, popup flag and button, and
                // changes only its source and coordinates.
                MouseEvent transformed =
                    new MouseEvent(b,
                    MouseEvent.MOUSE_CLICKED,
                    me.getWhen(),
                    me.getModifiersEx(),
                    newX,
                    newY,
                    me.getClickCount(),
                    me.isPopupTrigger(),
                    me.getButton());
                b.dispatchEvent(transformed);
            }else{
                // Any click count other than 2, including triple clicks, goes to the canvas.
                Point pt = me.getPoint();
                MElementWithPorts b = (MElementWithPorts)getParent();
                // Every forwarded click also prints the element's first variable name.
                Utils.msg("variable name: " + b.getVarName(0));
                MCanvas c = (MCanvas)b.getParent();
                // The canvas needs both offsets added. For example, an element at (100, 50) with
                // its core at (10, 20), clicked at (5, 5), gives (115, 75).
                int newX = getX() + b.getX() +pt.x;
                int newY = getY() + b.getY() + pt.y;
                MouseEvent transformed =
                    new MouseEvent(c,
                    MouseEvent.MOUSE_CLICKED,
                    me.getWhen(),
                    me.getModifiersEx(),
                    newX,
                    newY,
                    me.getClickCount(),
                    me.isPopupTrigger(),
                    me.getButton());
                c.dispatchEvent(transformed);
            }
        }

        /* Change the cursor */
        public void mouseEntered(MouseEvent me) {
            MElementWithPorts b = (MElementWithPorts)getParent();
            setCursor(myCursor);
            // darker() scales each channel by 0.7, so (170, 200, 255) becomes (119, 140, 178).
            // mouseExited restores the stored colour instead of brightening, so repeated hovers do
            // not keep darkening the core.
            setBackground(getBackground().darker());
            repaint();
            if( b instanceof MBlock ){
                MBlock mb = (MBlock)b;
                // An MBlock shows its parameter list as an HTML table. A PipelineBlock shows its
                // source port's variable name only when it has a source port, and other types
                // leave the tooltip as it was.
                setToolTipText( mb.getPlist().toHTMLtable() );
            } else if (b instanceof PipelineBlock) {
                PipelineBlock mb = (PipelineBlock)b;
                MPort port = mb.getSourcePort();
                if (port != null) {
                    setToolTipText(port.getVarName());
                }
            }
        }

        /* Change the cursor back */
        public void mouseExited(MouseEvent me) {
            setCursor(defaultCursor);
            setBackground(getDefaultBackgroundColor());
            repaint();
            // Setting null removes the tooltip that mouseEntered set.
            setToolTipText(null);
        }

        /* Popup our menu or forward the press to the canvas */
        public void mousePressed(MouseEvent me) {
            // Platforms differ on whether a press or a release is the popup trigger, so both
            // handlers check for it.
            if( me.isPopupTrigger() ){
                MElementWithPorts el = (MElementWithPorts)getParent();
                if( el != null ){
                    // The code assumes the element has a canvas parent; getSelectedElements is
                    // called on it without a check.
                    MCanvas c = (MCanvas)el.getParent();
                    // The selection is replaced by this element before the menu opens, because the
                    // Delete entry posts the current selection. A selection that holds the element
                    // stays, so that Create subsystem takes all of it.
                    if( !c.getSelectedElements().contains(el) ){
                        c.clearSelection();
                        el.setSelected( true );
                        c.addToSelected(el);
                    }
                }
                // The menu opens at the pointer position in the core's own coordinates, since
                // getComponent() is the core.
                blockCoreContextMenu.show(me.getComponent(), me.getX(), me.getY());
            }else{
                // Ordinary presses go to the canvas with the same translation as single clicks, so
                // the canvas receives them as if they had happened on its own surface.
                Point pt = me.getPoint();
                MElementWithPorts b = (MElementWithPorts)getParent();
                MCanvas c = (MCanvas)b.getParent();
                int newX = getX() + b.getX() + pt.x;
                int newY = getY() + b.getY() + pt.y;
                MouseEvent transformed =
                    new MouseEvent(c,
                    MouseEvent.MOUSE_PRESSED,
                    me.getWhen(),
                    me.getModifiersEx(),
                    newX,
                    newY,
                    me.getClickCount(),
                    me.isPopupTrigger(),
                    me.getButton());
                c.dispatchEvent(transformed);
            }
        }

        public void mouseReleased(MouseEvent me) {
            if( me.isPopupTrigger()){
                // On release the menu opens without changing the selection.
                blockCoreContextMenu.show(me.getComponent(), me.getX(), me.getY());
            }else{
                // Non-popup releases are translated the same way as presses, so the canvas
                // receives both ends of each press and release.
                Point pt = me.getPoint();
                MElementWithPorts b = (MElementWithPorts)getParent();
                MCanvas c = (MCanvas)b.getParent();
                int newX = getX() + b.getX() + pt.x;
                int newY = getY() + b.getY() + pt.y;
                MouseEvent transformed =
                    new MouseEvent(c,
                    MouseEvent.MOUSE_RELEASED,
                    me.getWhen(),
                    me.getModifiersEx(),
                    newX,
                    newY,
                    me.getClickCount(),
                    me.isPopupTrigger(),
                    me.getButton());
                c.dispatchEvent(transformed);
            }
        }

        public void mouseDragged(MouseEvent me){
            Point pt = me.getPoint();
            MElementWithPorts b = (MElementWithPorts)getParent();
            MCanvas c = (MCanvas)b.getParent();
            // The offsets are added in a different order than in the click handlers, but the sum
            // is the same.
            int newX = b.getX() + getX() + pt.x;
            int newY = b.getY() + getY() + pt.y;
            MouseEvent transformed =
                new MouseEvent(c,
                MouseEvent.MOUSE_DRAGGED,
                me.getWhen(),
                me.getModifiersEx(),
                newX,
                newY,
                me.getClickCount(),
                me.isPopupTrigger(),
                me.getButton());
            c.dispatchEvent(transformed);
        }

        public void mouseMoved(MouseEvent me){
            Point pt = me.getPoint();
            MElementWithPorts b = (MElementWithPorts)getParent();
            MCanvas c = (MCanvas)b.getParent();
            // Motion without a button pressed reaches the canvas as well, in canvas coordinates.
            int newX = b.getX() + getX() + pt.x;
            int newY = b.getY() + getY() + pt.y;
            MouseEvent transformed =
                new MouseEvent(c,
                MouseEvent.MOUSE_MOVED,
                me.getWhen(),
                me.getModifiersEx(),
                newX,
                newY,
                me.getClickCount(),
                me.isPopupTrigger(),
                me.getButton());
            c.dispatchEvent(transformed);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Begin accessor methods.
    ///////////////////////////////////////////////////////////////////////////

    public JMenuItem getAddInputMenuItem() {
        return addInputMenuItem;
    }

    public void setAddInputMenuItem(JMenuItem addInputMenuItem) {
        // Replacing the item after the menu is built leaves the old item in the menu until
        // setupBlockContextMenu runs again and attaches the listener to the new one.
        this.addInputMenuItem = addInputMenuItem;
    }

    public JMenuItem getAddOutputMenuItem() {
        return addOutputMenuItem;
    }

    public void setAddOutputMenuItem(JMenuItem addOutputMenuItem) {
        this.addOutputMenuItem = addOutputMenuItem;
    }

    public ActionListener getBcAddInputListener() {
        return bcAddInputListener;
    }

    public void setBcAddInputListener(ActionListener bcAddInputListener) {
        // setupBlockContextMenu attaches a replaced listener at its next run; until then the old
        // one stays attached to the item.
        this.bcAddInputListener = bcAddInputListener;
    }

    public ActionListener getBcAddOutputListener() {
        return bcAddOutputListener;
    }

    public void setBcAddOutputListener(ActionListener bcAddOutputListener) {
        this.bcAddOutputListener = bcAddOutputListener;
    }

    public ActionListener getBcColorListener() {
        return bcColorListener;
    }

    public void setBcColorListener(ActionListener bcColorListener) {
        this.bcColorListener = bcColorListener;
    }

    public ActionListener getBcCopyListener() {
        return bcCopyListener;
    }

    public void setBcCopyListener(ActionListener bcCopyListener) {
        this.bcCopyListener = bcCopyListener;
    }

    public ActionListener getBcDeleteListener() {
        return bcDeleteListener;
    }

    public void setBcDeleteListener(ActionListener bcDeleteListener) {
        this.bcDeleteListener = bcDeleteListener;
    }

    public ActionListener getBcHelpListener() {
        return bcHelpListener;
    }

    public void setBcHelpListener(ActionListener bcHelpListener) {
        this.bcHelpListener = bcHelpListener;
    }

    public JPopupMenu getBlockCoreContextMenu() {
        return blockCoreContextMenu;
    }

    public void setBlockCoreContextMenu(JPopupMenu blockCoreContextMenu) {
        // The mouse handlers show whatever menu this field holds, and setupBlockContextMenu fills
        // the new menu when it is next called.
        this.blockCoreContextMenu = blockCoreContextMenu;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        // This only stores the colour. The background changes at the next mouseExited, whereas
        // setDefaultBackgroundColor applies it at once.
        this.color = color;
    }

    public JMenuItem getColorMenuItem() {
        return colorMenuItem;
    }

    public void setColorMenuItem(JMenuItem colorMenuItem) {
        this.colorMenuItem = colorMenuItem;
    }

    public JMenuItem getCopyMenuItem() {
    	return copyMenuItem;
    }

    public void setCopyMenuItem(JMenuItem copyMenuItem) {
    	this.copyMenuItem = copyMenuItem;
    }

    public Cursor getDefaultCursor() {
    	return defaultCursor;
    }

    public void setDefaultCursor(Cursor defaultCursor) {
    	// The new cursor is applied at the next mouseExited.
    	this.defaultCursor = defaultCursor;
    }

    public JMenuItem getDeleteMenuItem() {
    	return deleteMenuItem;
    }

    public void setDeleteMenuItem(JMenuItem deleteMenuItem) {
    	this.deleteMenuItem = deleteMenuItem;
    }

    public JMenuItem getHelpMenuItem() {
    	return helpMenuItem;
    }

    public void setHelpMenuItem(JMenuItem helpMenuItem) {
    	this.helpMenuItem = helpMenuItem;
    }

    public Border getMyBorder()
    {
      return myBorder;
    }

    public void setMyBorder( Border myBorder )
    {
      this.myBorder = myBorder;
      // Unlike the cursor setters, the new border is applied and painted immediately.
      this.setBorder( myBorder );
      this.repaint();
    }

    public Cursor getMyCursor()
    {
      return myCursor;
    }

    public void setMyCursor( Cursor myCursor )
    {
      // The new cursor takes effect at the next mouseEntered.
      this.myCursor = myCursor;
    }

	public ActionListener getBcBringForwardListener() {
		return bcBringForwardListener;
	}

	public void setBcBringForwardListener(ActionListener bcBringForwardListener) {
		this.bcBringForwardListener = bcBringForwardListener;
	}

	public ActionListener getBcSendBackwardListener() {
		return bcSendBackwardListener;
	}

	public void setBcSendBackwardListener(ActionListener bcSendBackwardListener) {
		this.bcSendBackwardListener = bcSendBackwardListener;
	}

	public JMenuItem getBringForwardMenuItem() {
		return bringForwardMenuItem;
	}

	public void setBringForwardMenuItem(JMenuItem bringForwardMenuItem) {
		this.bringForwardMenuItem = bringForwardMenuItem;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		// No repaint is triggered here, so the caller must repaint to show the new bar width.
		this.progress = progress;
	}

	public JMenuItem getSendBackwardMenuItem() {
		return sendBackwardMenuItem;
	}

	public void setSendBackwardMenuItem(JMenuItem sendBackwardMenuItem) {
		this.sendBackwardMenuItem = sendBackwardMenuItem;
	}




}
