package datatable;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Table model holding one column per stored array, so columns may have different lengths. Cells
 * past the end of a shorter column read as null.
 */
public class DataTableModel extends AbstractTableModel {

    /**
     * ArrayList of one-dimensional arrays storing the data
     */
    private ArrayList<double[]> data = new ArrayList<double[]>();
    /**
     * Title strings for each column
     */
    private ArrayList<String> title = new ArrayList<String>();
    /**
     * To keep track whether the x-array is the same for all plots/ columns
     */
    private boolean isXequal = true;

    public DataTableModel() {
    }

    /**
     * Take arrays for x and y
     * the constructed data matrix looks like
     * <pre>
     * x1, y1, x2, y2 , y3, x3, y4 etc.
     * </pre>
     * If the x arrays are different a corresponding y array is needed.
     * @param x
     * @param y
     * @throws java.lang.Exception
     */
    public DataTableModel(ArrayList<double[]> x, ArrayList<double[]> y) throws Exception {
        // check for the x-values - all the same
        if(x != null && x.size() > 0){
            // The first element is compared with itself, so a single x array always counts as
            // equal.
            for(double[] xx: x){
                if(!Arrays.equals(x.get(0), xx)){
                    // not equal all the same
                    isXequal = false;
                    break;
                }
            }
            // create the real data arrays
            if(isXequal){
                // A null first x array adds no column, so the table then holds only the y columns.
                if(x.get(0)  != null){
                    data.add(x.get(0));
                }
                data.addAll(y);
            } else { // x are different for each column
                // Only in the unequal case must every x array be paired with a y array. A null x
                // entry still needs a y entry but adds no column.
                if(x.size() != y.size()){
                    throw new Exception("Please specify for all x-vectors a corresponding y-vector.");
                } else {
                    for(int i=0; i<x.size(); i ++){
                        if(x.get(i) != null){
                            data.add(x.get(i));
                        }
                        data.add(y.get(i));
                    }
                }
            }
        } else {
            // take the y vector only
            data.addAll(y);
        }
        
    }

    /**
     * Constuct a table model with titles
     * @param x
     * @param y
     * @param xtitle
     * @param ytitle
     * @throws java.lang.Exception
     */
    public DataTableModel(ArrayList<double[]> x, ArrayList<double[]> y, ArrayList<String> xtitle, ArrayList<String> ytitle) throws Exception {
        this(x,y);
        // Title order must follow the column order the constructor above built. The same isXequal
        // decision therefore selects the same layout for the titles.
        if(this.isXequal){
            if(xtitle.size() != 0){
                if(xtitle.get(0) != null){
                    title.add(xtitle.get(0));
                }
            }
            title.addAll(ytitle);
        } else {
            // In this branch the x and y lists matched in size, but the title lists are checked
            // separately. Mismatched titles throw after the data columns are already built.
            if(xtitle.size() != ytitle.size()){
                // error
                throw new Exception("Please specify for all x-titles a corresponding y-title.");
            } else {
                for(int i=0; i<xtitle.size(); i++){
                    if(xtitle.get(i)!= null){
                        title.add(xtitle.get(i));
                    }
                    title.add(ytitle.get(i));
                }
            }
        }
    }

    public ArrayList<double[]> getData(){
        return data;
    }

    public ArrayList<String> getTitle(){
        return title;
    }

    /**
     * The row count is the length of the longest column. For example, columns of length 5, 7 and 9
     * give 9 rows.
     */
    public int getRowCount() {
        int max = 0;
        if(data != null){
            for(double[] ds: data){
                if(ds != null){
                    if(max < ds.length){
                        max = ds.length;
                    }
                }
            }
        }
        return max;
    }

    public int getColumnCount() {
        return data.size();
    }

    /**
     * Returns null rather than throwing for a missing column or a row past a short column's end.
     * Each value is boxed to a Double.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // return the table content
        Object adata = null;
        if(data != null && data.size() > columnIndex){
            if(data.get(columnIndex) != null && data.get(columnIndex).length > rowIndex){
                adata = data.get(columnIndex)[rowIndex];
            }
        }

        return adata;
    }

    /**
     * display the user defined titles in the header column
     * @param col
     * @return
     */
    @Override
    public String getColumnName(int col){
        // Columns without a matching title are labelled "empty".
        if(title != null && title.size() -1 >= col){
            return title.get(col);
        } else {
            return "empty";
        }
    }

}
