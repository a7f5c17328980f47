package mpipeline.utils;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import mpipeline.canvas.MNode;
import mpipeline.main.MainWindow;

/**
 * Miscellaneous utils functions
 */
public class Utils implements Serializable {
	
    /**
     * Control debugging messages.
     */
    public static boolean DEBUG = false;

    /**
     * Print a simple message.
     */
    public static void msg (String text) {
        System.out.println ("LWB: " + text);
    }
    
    /**
     * Print debugging messages when needed.
     */
    public static void dmsg (String text) {
        if (DEBUG) {
            System.out.println ("(DEBUG) LWB: " + text);
        }
    }
    
    /**
     * Check if debugging is currently enabled, in which case print other
     * messages.
     */
    public boolean debugging() { return DEBUG; }

    /**
     * Sets the size of the columns in a JTable to fit the maximum size of the
     * data inside, or the column name. This method is called as:
     * {@code utils.autoAdjustColumnSizes(table, 30);}
     *
     * @param table Table to adjust.
     * @param padding Extra width added to each column.
     */
    public static void autoAdjustColumnSizes (JTable table, int padding) {
        // With auto-resize off, the preferred widths set below are kept. In any other mode the
        // table redistributes widths to fill its viewport.
        table.setAutoResizeMode (JTable.AUTO_RESIZE_OFF);
        final TableColumnModel colModel = table.getColumnModel();
        for (int col = 0; col < colModel.getColumnCount(); col++) {
            int colMaxWidth = 0;
            // Get maximum width of column data
            for (int row = 0; row < table.getRowCount(); row++) {
                // Each cell is measured through its own renderer, unselected and unfocused, so the
                // width is that of the rendered component and not of the raw value. Cost grows
                // with rows times columns.
                TableCellRenderer render = table.getCellRenderer (row,col);
                Object val = table.getValueAt (row,col);
                Component comp = render.getTableCellRendererComponent (table,val,false,false,row,col);
                colMaxWidth = Math.max (colMaxWidth, comp.getPreferredSize().width);
            }
            TableColumn column = colModel.getColumn (col);
            // The header is measured too, so a column with short or no data still fits its title.
            // An empty table is sized from headers alone.
            TableCellRenderer render = table.getTableHeader().getDefaultRenderer();
            Object val = column.getHeaderValue();
            Component comp = render.getTableCellRendererComponent (table,val,false,false,0,col);
            colMaxWidth = Math.max (colMaxWidth, comp.getPreferredSize().width);
            // Example: widest cell 80, header 60 and padding 30 give 110.
            column.setPreferredWidth (colMaxWidth + padding);
        }
    }

    /**
     * Remove any file extension from a passed file name.
     * 
     * @param file Filename to remove extension from
     * @return File without extension, or the name unchanged if it has none.
     */
    public final static String removeFileExtension (String file) {
        int pos = file.lastIndexOf (".");
        return pos == -1 ? file : file.substring (0, pos);
    }
    
    /**
     * Remove filename from a passed path.
     * 
     * @param path Path to remove filename from
     * @return Path without filename.
     */
    public final static String removeFileName (String path) {
        int pos = path.lastIndexOf (File.separator);
        if (pos != -1) {
            return path.substring (0, pos);
        }
        return "";
    }    

    /**
     * Get the Main Window frame, so that we can display dialogs on top of it.
     * 
     * @return The MainWindow frame.
     */
    public static MainWindow getMainWindow() {
        // Returns the first MainWindow among all frames the application created, or null when
        // there is none, so callers must handle null before parenting a dialog on it.
        Frame[] frames = Frame.getFrames();
        for (int k=0; k<frames.length; k++) {
            Frame fr = frames[k];
            if (fr instanceof MainWindow) {
                return (MainWindow)fr;
            }
        }
        return null;
    }
    
    /**
     * Get extension of passed file. Null if no extension.
     * 
     * @param f File to get extension from
     * @return The extension without the "." or null if it doesn't exist
     */
    public static String getExtension (File f) {
        String ext = null;
        String name = f.getName();
        int dot = name.lastIndexOf ('.');
        // dot > 0 keeps a leading dot as part of the name, so ".hidden" has no extension, and a
        // trailing dot as in "name." also gives null. "Model.XML" gives "xml".
        if ((dot > 0) &&  (dot < (name.length() - 1))) {
            ext = name.substring (dot+1).toLowerCase();
        }
        return ext;
    }
    
    /**
     * Create the Diagram title based on selected and active diagram,
     * to show what the current active diagram is.
     * 
     * @param sel The selected diagram or null if none
     * @param act The active diagram
     * @return String for title bar
     */
    public static String makeDiagramTitle (String sel, String act) {
        // An empty selection counts as none: ("", "main") gives "main", and ("sub", "main") gives
        // "sub / main".
        if (sel==null || sel.equals("")) {
            return act;
        }
        return sel + " / " + act;
    }
    
    /**
     * Get a list of points to draw the control line between - at - MNodes. 
     * This version takes the source and the destination MNode, and 
     * constructs a list of points that forms a segmented line or curve that 
     * connects them. Since we always leave the right side of the source 
     * block and target the left side of the destination block these line or 
     * curve segments must always leave and enter so they move "horizontally" 
     * in the respective points.
     * 
     * @param src The source MNode
     * @param dst The destination MNode
     * @param midoffset Fraction of height or width where horizontal lines are drawn
     * @param offset Minimum line offset we always keep so we have something to "grab"
     * @return ArrayList of the points to draw the line along.
     */
    public static ArrayList<Point> getControlPointsFromNodes (MNode src,MNode dst, int midoffset, int offset) {
        int w,h;
        ArrayList<Point> points = new ArrayList<Point>();
        int R = dst.getRadius();// using that all in the diagram are the same
        w=0; h=0;
        int sx,sy,dsx,dsy;
        sx = src.getX();
        sy = src.getY();
        dsx = dst.getX();
        dsy = dst.getY();
        // Points are relative to the rectangle getBoundsFromNodes returns for the same nodes and
        // offset, and the widths and heights here match it in every branch, so a change to one
        // formula needs the same change in the other. Equal x counts as a backward link, and equal
        // y takes the second branch of each pair.
        if (dsx>sx) {
            if (dsy>sy) {
                // 0 top left
                w = dsx+dst.getWidth()-sx; h = dsy+dst.getHeight()-sy;
                points.clear();
                points.add(new Point(R, R)); // 0
                // w/2 is integer division before Math.round, so the vertical leg sits at
                // floor(w/2) plus midoffset. Example: src at (0,0), dst at (100,40) with width 50
                // and height 30, R 5, midoffset 0: w 150, h 70, points (5,5) (75,5) (75,65)
                // (145,65).
                points.add(new Point(Math.round(w/2)+midoffset, R)); // 1
                points.add(new Point(Math.round(w/2)+midoffset, h-R)); // 2
                points.add(new Point(w-R,h-R)); // 3
                // 0 -- 1 -- 2 -- 3
            } else {
                // (x/y) is at bottom left
                w = dsx-sx+2*R; h = sy-dsy+2*R;
                points.clear();
                // Going up, the path starts on the bottom row at h-R and ends on the top row at R,
                // still leaving and entering horizontally.
                points.add(new Point(R,h-R)); // 0
                points.add(new Point(Math.round(w/2)+midoffset,h-R)); // 1
                points.add(new Point(Math.round(w/2)+midoffset,R)); // 2
                points.add(new Point(w-R,R)); // 3
                // 0 -- 1 -- 2 -- 3
            }
        } else {
            if (dsy>sy) {
                // (x,y) is at top right
                // offset makes lines stay offset from the block.
                w = sx+2*R+2*offset-dsx; h=dsy+2*R-sy; 
                points.clear();
                // Backward link: the path leaves the source to the right, crosses at mid-height,
                // passes left of the destination and enters it from the left. midoffset pushes
                // both vertical legs outward and the crossing down. Example: src (200,0), dst
                // (50,100), R 5, offset 10, midoffset 0: w 180, h 110, points (165,5) (175,5)
                // (175,55) (5,55) (5,105) (15,105).
                points.add(new Point(w-offset-R,R)); // 0
                points.add(new Point(w-R+midoffset,R)); // 1
                points.add(new Point(w-R+midoffset,midoffset+Math.round(h/2))); // 2
                points.add(new Point(R-midoffset,midoffset+Math.round(h/2))); // 3
                points.add(new Point(R-midoffset, h-R)); // 4
                points.add(new Point(offset+R, h-R)); // 5
                // 0 -- 1 -- 2 -- 3 -- 4 -- 5
            } else {
                // (x,y) is at bottom right : default for loops backwards
                // offset makes lines stay offset from the block.
                w = sx+2*R+2*offset-dsx; h=sy+2*R-dsy; 
                points.clear();
                // Mirror of the branch above, with the start on the bottom row and the end on the
                // top row.
                points.add(new Point(w-offset-R,h-R)); // 0
                points.add(new Point(w-R+midoffset,h-R)); // 1
                points.add(new Point(w-R+midoffset,midoffset+Math.round(h/2))); // 2
                points.add(new Point(R-midoffset,midoffset+Math.round(h/2))); // 3
                points.add(new Point(R-midoffset, R)); // 4
                points.add(new Point(R+offset, R)); // 5
                // 0 -- 1 -- 2 -- 3 -- 4 -- 5
            }
        }
        return points;
    }
    
    /**
     * This version takes the source point s and the target point d, and 
     * constructs a list of points that forms a segmented line or curve that 
     * connects those points. Similar to using MNodes, but the returned points
     * are in the same absolute coordinates as the passed points.
     */
    public static ArrayList<Point> getControlPointsFromPoints (Point src,Point dst, int midoffset, int offset) {
        int w,h;
        ArrayList<Point> points = new ArrayList<Point>();
        w=0; h=0;
        int sx,sy,dx,dy;
        sx = src.x;
        sy = src.y;
        dx = dst.x;
        dy = dst.y;
        // Unlike the node version, coordinates stay absolute and no radius is added. Forward
        // example: (0,0) to (100,40) with midoffset 0 gives (0,0) (50,0) (50,40) (100,40).
        if (dx>sx) {
            // 0 top left
            w = dx-sx; h = dy-sy;
            points.clear();
            points.add(new Point(sx, sy)); // 0
            points.add(new Point(sx + Math.round(w/2)+midoffset, sy)); // 1
            points.add(new Point(sx + Math.round(w/2)+midoffset, dy)); // 2
            points.add(new Point(dx,dy)); // 3
            // 0 -- 1 -- 2 -- 3
        } else {
            // offset makes lines stay offset from the block edges.
            h=dy-sy; 
            points.clear();
            points.add(new Point(sx, sy)); // 0
            // Backward: the first leg runs offset plus midoffset to the right of the source, and
            // the last leg arrives from offset plus midoffset to the left of the target.
            points.add(new Point(sx + offset + midoffset, sy)); // 1
            // h may be negative; sy + h/2 is still the midpoint between the two rows, with integer
            // division truncating toward zero.
            points.add(new Point(sx + offset + midoffset, sy + Math.round(h/2))); // 2 
            points.add(new Point(dx - offset - midoffset, sy + Math.round(h/2))); // 3 
            points.add(new Point(dx - offset - midoffset, dy)); // 4
            points.add(new Point(dx, dy)); // 5
            // 0 -- 1 -- 2 -- 3 -- 4 -- 5
        }
        return points;
    }    




    /**
     * Get a Bounding rectangle of the control points desribed by passed |MNodes.
     */
    public static Rectangle getBoundsFromNodes (MNode src,MNode dst,int offset) {
        int x,y,w,h;
        int R = dst.getRadius();// using that all in the diagram are the same
        x=0; y=0; w=0; h=0;
        int sx,sy,dsx,dsy;
        sx = src.getX();
        sy = src.getY();
        dsx = dst.getX();
        dsy = dst.getY();
        // offset must be the value passed to getControlPointsFromNodes. The backward branches
        // reach offset left of the destination and offset right of the source plus 2R, so the loop
        // path fits inside the box.
        if (dsx>sx) {
            if (dsy>sy) {
                // 0 top left
                x = sx; y = sy;
                w = dsx+dst.getWidth()-x; h = dsy+dst.getHeight()-y;
            } else {
                // (x/y) is at bottom left
                x = sx; y = dsy;
                w = dsx-sx+2*R; h = sy-dsy+2*R;
            }
        } else {
            if (dsy>sy) {
                // (x,y) is at top right
                // offset makes lines stay offset from the block.
                x = dsx-offset; y=sy;
                w = sx+offset+2*R-x; h=dsy+2*R-y;
            } else {
                // (x,y) is at bottom right : default for loops backwards
                // offset makes lines stay offset from the block.
                x = dsx-offset; y=dsy;
                w = sx+2*R+offset-x; h=sy+2*R-y;
            }
        }
        return new Rectangle(x,y,w,h);
    }
    
    /**
     * Test whether a string can be parsed as an int.
     * 
     * @param input String to parse
     * @return true if the string is an int
     */
    public static boolean isInteger( String input ) {
        // parseInt throws NumberFormatException for null, empty, non-digit and out-of-int-range
        // input, and all of these give false. A leading + or - is accepted.
        try {
            Integer.parseInt(input);
            return true;
        } catch(NumberFormatException e) {
            return false;
        }
    }
    
    
    /**
     * Increment blocks name so we have a new, distinct name. If the name
     * ends in "_&lt;positive int&gt;", that number is incremented; otherwise
     * the passed name is returned unchanged.
     * 
     * @param bname Name of current block
     * @return String with incremented name
     */
    public static String incrementName(String bname) {
    	// idx > 0, so a leading underscore such as in "_3" is not read as a suffix separator.
    	int idx = bname.lastIndexOf("_");
    	if (idx>0) {
    		int sval = -1;
    		if (Utils.isInteger(bname.substring(idx+1))) {
    			sval = Integer.parseInt(bname.substring(idx+1));
    		}
    		// Only positive suffixes count. "blk_2" gives "blk_3" and "blk_007" gives "blk_8",
    		// while "blk_0", "blk_-1" and "blk" come back unchanged, so the result is not always
    		// distinct from the input.
    		if (sval>0) {
    			sval++;
    			bname = bname.substring(0,idx)+"_"+sval;
    		}
    	}
    	return bname;
    }
    
    /**
     * Check that a name is a suitable identifier (for User assigned Block names)
     * 
     * @param name
     * @return the name with other characters than letters, digits and white space
     *         replaced by _, no _ at begin or end, and not starting with a number
     */
    public static String checkName(String name) {
    	String myName = name;
    	if (name!=null) {
    		// Each run of characters other than ASCII letters, digits and whitespace becomes a
    		// single _, and this includes existing underscores and non-ASCII letters. "a-.b" gives
    		// "a_b", and "é" gives "_".
    		myName = name.replaceAll("[^\\sa-zA-Z0-9]+", "_");
    		// Edge underscores are stripped after the replacement, so "--x--" gives "x". A name
    		// made only of disallowed characters ends as an empty string.
    		myName = myName.replaceAll("^_+", "");
    		myName = myName.replaceAll("_+$", "");
    		// The empty check guards substring. A leading digit gets the prefix: "3d" gives "x3d".
    		if (!myName.isEmpty() && Utils.isInteger(myName.substring(0,1))) {
    			myName = "x"+myName;
    			System.err.println ("Block names can't begin with a number. Prepended 'x'.");
    		}
    		// The comparison is against the input, so this message also follows the x prefix
    		// alone. A null name is returned as null.
    		if (!myName.equals(name)) System.err.println ("Some not allowed characters were replaced by _");
    	}
    	return myName;
    }


    /**
     * Function to get the filename of a user selected file for reading/loading. 
     * Modify the "win" code for OSX, since the JFileChooser() is lame on OSX
     * and a FileDialog looks much better and has standard functionality.
     *  
     * @param parent     Parent frame to send this dialog to, parent frame is blocked
     * @param extensions list of allowed extensions, if "" is an allowed one,
     *                   every file is OK
     * @param filename   Default filename to preselect or null if none - also
     *                   sets the directory to open into
     *                   
     * @return File selected or null in case of error or cancel.
     */
    public static File getFileToLoad (Frame parent, final String[] extensions, String filename) {
        Utils.dmsg ("Getting file to load...");
        File f = null;
        // find if the OS is MacOSX
        boolean isMacOSX = false;
        // Only an exact "Mac OS X" match selects the AWT dialog.
        String systemName = System.getProperty ("os.name");
        if (systemName.equals ("Mac OS X")) {
            isMacOSX = true;
        }
        final String[] exts = extensions;
        if (isMacOSX) {			// use an AWT FileDialog since they even show bundles etc
            Utils.msg ("   ... with OS X file dialog");
            
            // This JVM-wide property is set to true by getDirectory. Resetting it to false here
            // keeps this dialog selecting files rather than folders.
            System.setProperty ("apple.awt.fileDialogForDirectories", "false");
            FileDialog chooser = new FileDialog (parent);
            chooser.setMode (FileDialog.LOAD);
            // if the filename is preset use it to set directory
            if (filename!=null) {
                File startFile = new File (filename);
                chooser.setDirectory (startFile.getParent ());
            }
            chooser.setFilenameFilter (new FilenameFilter () {
                public boolean accept(File dir, String name) {
                    // Matching is by suffix only, without a dot, so "xml" also accepts "fooxml".
                    // An empty entry accepts every file.
                    for (int kk=0; kk<exts.length; kk++) {
                        if (exts[kk].equals ("")) {
                            return true;
                        } else if (name.endsWith (exts[kk])) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            if (filename!=null) {
                File nf = new File (filename);
                // This replaces the directory set from getParent above; both come from the same
                // filename.
                chooser.setDirectory (Utils.removeFileName (filename));
                chooser.setFile (nf.getName ());
            }
            // setVisible blocks until the modal dialog closes. getFile returns null on cancel.
            chooser.setVisible (true);
            String selecteddir = chooser.getDirectory ();
            String selectedFile = chooser.getFile ();
            if (selectedFile!=null) {
                f = new File (selecteddir + File.separator + selectedFile);
            } else { // nothing selected
                f = null;
            }
        } else {
            JFileChooser chooser = new JFileChooser ("Load...");
            chooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled (false);
            if (filename!=null) {
                chooser.setSelectedFile (new File(filename));
            }
            chooser.setFileFilter (new FileFilter () {
                public boolean accept (File f) {
                    // Directories are always accepted so the user can navigate into them.
                    if (f.isDirectory ()) {
                        return true;
                    }
                    for (int kk=0; kk<exts.length; kk++) {
                        if (exts[kk].equals ("")) {
                            return true;
                        } else if (f.getAbsolutePath ().endsWith (exts[kk])) {
                            return true;
                        }
                    }
                    return false;
                }
                public String getDescription () {
                    String s = "";
                    for (int kk=0; kk<exts.length; kk++) {
                        s += "*."+exts[kk]+",";
                    }
                    if (s.length ()==0) {
                        return s;
                    } else {
                        return s.substring (0, s.length ()-1);
                    }
                }
            });
            int retVal = chooser.showOpenDialog (parent);
            if (retVal==JFileChooser.APPROVE_OPTION) {
                f = chooser.getSelectedFile ();
            }
        }
        if(f != null) {
            if (Utils.getExtension (f)==null) {
                // A name without an extension in the getExtension sense gets the first extension
                // appended, unless that entry is the catch-all "". With {"xml"}, choosing "model"
                // gives "model.xml".
                if (exts.length>0 && !exts[0].equals ("")) {
                    f = new File (f.getAbsolutePath ()+"."+exts[0]);
                }
            }
        }
        return f;
    }
    
    /**
     * Dialog to select a directory.
     * 
     * @param parent     Parent frame of the dialog, so we can paint it over
     * @param directory  directory to start in or null if none
     * @return The selected directory or null if error or canceled.
     */
    public static File getDirectory (Frame parent, String directory) {
        Utils.dmsg ("Getting directory ...");
        File f = null;
        // find if the OS is MacOSX
        boolean isMacOSX = false;
        String systemName = System.getProperty ("os.name");
        if (systemName.equals ("Mac OS X")) {
            isMacOSX = true;
        }
        if (isMacOSX) {			// use an AWT FileDialog since they even show bundles etc
            Utils.dmsg ("   ... with OS X file dialog");
            // true makes the Mac dialog pick folders. The chosen folder comes back as a parent
            // directory plus a name, which are joined below.
            System.setProperty ("apple.awt.fileDialogForDirectories", "true");
            FileDialog chooser = new FileDialog (parent);
            chooser.setMode (FileDialog.LOAD);
            // if the directory is preset use it
            if (directory!=null) {
                chooser.setDirectory (directory);
            }
            chooser.setVisible(true);
            String selecteddir = chooser.getDirectory();
            String selectedFile = chooser.getFile();
            if(selectedFile!=null){
                f = new File(selecteddir + File.separator + selectedFile);
            } else { // nothing selected
                f = null;
            }
        } else {
            JFileChooser chooser = new JFileChooser("Load...");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setMultiSelectionEnabled (false);
            if (directory!=null) {
                chooser.setCurrentDirectory (new File (directory));
            } else {
                chooser.setCurrentDirectory (new File (""));
            }
            int retVal = chooser.showOpenDialog (parent);
            if(retVal == JFileChooser.APPROVE_OPTION) {
                f = chooser.getSelectedFile();
            }
        }
        return f;
    }
    

    /**
     * Filedialog to save a file.
     * 
     * @param parent     Parent frame of the dialog, so we can paint it over
     * @param extensions Array of possible extensions for the save file
     * @param filename   Filename to start with
     * @return The selected file or null if canceled.
     */
    public static File getFileToSave(Frame parent, final String[] extensions, String filename) {
        Utils.dmsg ("Getting file to save...");
        File f = null;
        final String[] exts = extensions;
        // find if the OS is MacOSX
        boolean isMacOSX = false;
        String systemName = System.getProperty ("os.name");
        if (systemName.equals ("Mac OS X")) {
            isMacOSX = true;
        }
        if (isMacOSX) {			// use an AWT FileDialog since they even show bundles etc
            Utils.dmsg ("   ... with OS X file dialog");
            System.setProperty ("apple.awt.fileDialogForDirectories", "false");
            FileDialog chooser = new FileDialog (parent);
            chooser.setMode (FileDialog.SAVE);
            // if the filename is preset use it to set directory
            if (filename!=null) {
                File startFile = new File (filename);
                chooser.setDirectory (startFile.getParent());
            }
            chooser.setFilenameFilter (new FilenameFilter () {
                public boolean accept(File dir, String name) {
                    for (int kk=0; kk<exts.length; kk++) {
                        String cext = exts[kk];
                        // A leading dot is dropped, so ".xml" and "xml" match the same names.
                        if (cext.startsWith(".")) cext = cext.substring(1);
                        if (name.endsWith (cext)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            if (filename!=null) {
                File nf = new File (filename);
                chooser.setDirectory (Utils.removeFileName (filename));
                chooser.setFile (nf.getName ());
            }
            chooser.setVisible (true);
            String selecteddir = chooser.getDirectory ();
            String selectedFile = chooser.getFile ();
            if(selectedFile!=null){
                f = new File (selecteddir + File.separator + selectedFile);
            } else { // nothing selected
                f = null;
            }
        } else {
            JFileChooser chooser = new JFileChooser ("Save as...");
            chooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled (false);
            if (filename!=null) {
                chooser.setSelectedFile(new File(filename));
            }
            chooser.setFileFilter (new FileFilter () {
                public boolean accept (File f) {
                    if(f.isDirectory()) {
                        return true;
                    }
                    for (int kk=0; kk<exts.length; kk++) {
                        if (f.getAbsolutePath().endsWith (exts[kk])) {
                            return true;
                        }
                    }
                    return false;
                }
                public String getDescription () {
                    String s = "";
                    for (int kk=0; kk<exts.length; kk++) {
                        s += "*."+exts[kk]+",";
                    }
                    if(s.length()==0) {
                        return s;
                    } else {
                        return s.substring (0, s.length()-1);
                    }
                }
            });
            int retVal = chooser.showSaveDialog (parent);
            if (retVal == JFileChooser.APPROVE_OPTION) {
                f = chooser.getSelectedFile ();
            }
        }
        
        if(f!=null) {
            // The first extension is appended whenever the chosen name has none: "out" with
            // {"xml","txt"} becomes "out.xml".
            if ((Utils.getExtension (f)==null) && exts.length>0) {
                f = new File (f.getAbsolutePath()+"."+exts[0]);
            }
            Utils.dmsg (" ... got: "+f.getAbsolutePath());
        }
        return f;
    }

}
