/*
 * Shows the columns built by DataTableModel in a JTable inside a window and lets the user export
 * the selected rows to a text file. The constructor builds the model first, then creates the
 * widgets in initComponents and swaps the model into the table, so the table always ends up backed
 * by a DataTableModel. Export asks getFileToSave for a target, which uses the native FileDialog on
 * Mac OS X and a JFileChooser elsewhere. It then writes a header of titles and one tab-separated
 * line per selected row. OK disposes the window.
 */
package datatable;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class TableForm extends JFrame {

    /** Creates new form TableForm */
    public TableForm(ArrayList<double[]> x, ArrayList<double[]> y,
            ArrayList<String> xtitle, ArrayList<String> ytitle) {
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        DataTableModel dtm = null;
        try{
            // This throws when the x vectors differ and the x and y lists, or the x and y title
            // lists, have different sizes. The error is shown and logged, and an empty model with
            // zero rows and columns is used so the window still opens.
            dtm = new DataTableModel(x,y,xtitle,ytitle);
        } catch(Exception ex){
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Initialization Error", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(TableForm.class.getName()).log(Level.SEVERE, null, ex);
            dtm = new DataTableModel();
        }

        // dataTable is created inside initComponents, so this call must come before setModel. It
        // replaces the placeholder model set there.
        initComponents();
        dataTable.setModel(dtm);
        // Whole rows, in any number of ranges, can be selected, because export writes the rows
        // returned by getSelectedRows.
        dataTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        dataTable.setColumnSelectionAllowed(false);
        dataTable.setRowSelectionAllowed(true);

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates the buttons, the table and the two bordered panels, wires the button handlers,
        // lays them out and sizes the window.
        jPanel1 = new JPanel();
        okBtn = new JToggleButton();
        exportBtn = new JToggleButton();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        dataTable = new JTable();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanel1.setBorder(BorderFactory.createEtchedBorder());

        okBtn.setText("OK");
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okBtnActionPerformed(evt);
            }
        });

        exportBtn.setText("Export");
        exportBtn.setToolTipText("Export selected rows");
        exportBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exportBtnActionPerformed(evt);
            }
        });

        // Right-aligns Export and then OK in the lower panel. The gap before them can grow without
        // limit when the window widens.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(89, Short.MAX_VALUE)
                .add(exportBtn)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(okBtn))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(okBtn)
                    .add(exportBtn))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel2.setBorder(BorderFactory.createEtchedBorder());

        // The 4x4 placeholder model is only seen until the constructor installs the
        // DataTableModel.
        dataTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(dataTable);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Stacks the table panel above the button panel. Only the table panel grows vertically,
        // and the button panel keeps its preferred height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Writes the selected rows to a user-chosen file, or does nothing if the dialog was cancelled.
     * The casts rely on the constructor always installing a DataTableModel.
     */
    private void exportBtnActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exportBtnActionPerformed
        FileWriter outFile = null;
        try {            
            File f = this.getFileToSave();
            if(f!= null){
                int[] rows = dataTable.getSelectedRows();
                outFile = new FileWriter(f);
                if(outFile !=null){
                    PrintWriter out = new PrintWriter(outFile);
                    if(out != null){
                        // get the data and the titles
                        ArrayList<double[]> data = ((DataTableModel) dataTable.getModel()).getData();
                        ArrayList<String> title = ((DataTableModel) dataTable.getModel()).getTitle();

                        // print the title
                        out.print("%");
                        for(Iterator<String> it = title.iterator(); it.hasNext();){
                            String s = it.next();
                            out.print(s);
                            if(it.hasNext()){
                                out.print("\t");
                            }
                        }
                        out.println();
                        
                        // Each selected row becomes one line holding every column in model order.
                        // A column shorter than the row index is written as 0.0, although the
                        // table shows an empty cell there. With the Main data, row index 6 gives
                        // 0.0 for x1 and y1, which hold 5 values, and 7.0 for c1.
                        for(int kk = 0; kk < rows.length; kk ++){
                            for(Iterator<double[]> it = data.iterator(); it.hasNext();){
                                double[] values = it.next();
                                if(values.length > rows[kk]){
                                    out.print(values[rows[kk]]);
                                } else {
                                    out.print(0.0);
                                }
                                if(it.hasNext()){
                                    out.print("\t");
                                }
                            }
                            out.println();
                        }                        

                        // Closing the PrintWriter flushes the buffered text to the file.
                        out.close();
                    }                    
                }               
            }            
        } catch (IOException ex) {
            // Write errors are only logged, and the user gets no message.
            Logger.getLogger(TableForm.class.getName()).log(Level.SEVERE, null, ex);
        } finally{
            // Closes the FileWriter again in every case, so the file is released even when writing
            // failed partway.
            try {
                if(outFile != null){
                    outFile.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(TableForm.class.getName()).log(Level.SEVERE, null, ex);
            }

        }


    }//GEN-LAST:event_exportBtnActionPerformed

    /**
     * Closes the window. Because of DISPOSE_ON_CLOSE and dispose, this ends only this frame and
     * not the whole application.
     */
    private void okBtnActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okBtnActionPerformed
        this.dispose();
        this.setVisible(false);
    }//GEN-LAST:event_okBtnActionPerformed

  /**
   * Asks the user for the file to export to; appends the default extension if none is given.
   * @return the chosen file or null if the dialog was canceled
   */
  private File getFileToSave(){
    // lext holds the accepted suffixes. Its first entry, "txt", is also the default extension
    // added below.
    FileDialog chooser ;
        File f = null;
        final String[] lext = new String[]{"txt","dat"};
        boolean isMacOSX = false;
         String systemName = System.getProperty("os.name");
         // The operating system name must match exactly for the native dialog to be used. Any
         // other value falls through to JFileChooser.
         if (systemName.equals("Mac OS X")) { // use the native dialog on Macs
            isMacOSX = true;
        }
        if(isMacOSX){            
            chooser = new FileDialog(this);
            chooser.setMode(FileDialog.SAVE);
            chooser.setFilenameFilter(new FilenameFilter(){
                // The filter checks only the end of the name, with no dot required, so "data.txt"
                // and "notes.dat" are both listed.
                public boolean accept(File dir, String name) {
                    for(int kk =0; kk < lext.length; kk ++){
                        if(name.endsWith(lext[kk])){
                            return true;
                        }
                    }                    
                    return false;
                }
            });

            chooser.setVisible(true);
            // getFile returns null when the dialog is cancelled, and f then stays null.
            String selecteddir = chooser.getDirectory();
            String selectedFile = chooser.getFile();
            if(selectedFile != null){
                f = new File(selecteddir + File.separator + selectedFile);
            }

        } else {// not MacOSX
            JFileChooser chooserf = new JFileChooser("Save as...");
            chooserf.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooserf.setMultiSelectionEnabled(false);
            chooserf.setFileFilter(new FileFilter(){
                @Override
                public boolean accept(File f) {
                    for(int kk =0; kk < lext.length; kk ++){
                        if(f.getAbsolutePath().endsWith(lext[kk])){
                            return true;
                        }
                    }                    
                    return false;
                }

                @Override
                public String getDescription() {
                    // This builds "*.txt,*.dat," and then drops the trailing comma, giving
                    // "*.txt,*.dat".
                    String s = "";
                    for(int kk =0; kk < lext.length; kk ++){
                        s += "*." + lext[kk] +",";
                    }
                    // drop the trailing comma
                    return s.substring(0, Math.max(0, s.length() - 1));
                }
                
            });
            int retVal = chooserf.showSaveDialog(this);
            // Any result other than approve, such as cancel or an error, leaves f null.
            if (retVal == JFileChooser.APPROVE_OPTION) {
                f = chooserf.getSelectedFile();
            }
        }
       
        // Adds ".txt" only when the chosen name has no extension at all. For example, "results"
        // becomes "results.txt", while "results.dat" and "results.csv" are kept as they are.
        if(f!= null && getExtension(f) == null && lext.length > 0){
            f = new File(f.getAbsolutePath() + "." + lext[0]);
        }
        return f;
  }

    /**
     * Returns the lowercased text after the last dot. It returns null when there is no dot, when
     * the dot is the first character as in ".profile", or when the dot is last as in "name.".
     */
    private static String getExtension(File f){
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        if (i > 0 &&  i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase();
        }
        return ext;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JTable dataTable;
    private JToggleButton exportBtn;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JToggleButton okBtn;
    // End of variables declaration//GEN-END:variables

}
