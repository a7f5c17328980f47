/*
 * Builds a sample data set and opens it in a TableForm window. Five x entries are paired with five
 * y entries, and the null x entries stand for y columns that have no x column of their own.
 */
package datatable;

import java.util.ArrayList;

public class Main {

    public Main(){
        
    }

    /**
     *
     * @param args
     */
    public static void main(String[] args){

        /*
         * create the table form
         */
        ArrayList<double[]> x = new ArrayList<double[]>(); // the x vectors
        ArrayList<double[]> y = new ArrayList<double[]>(); // the y vectors
        ArrayList<String> xtitle = new ArrayList<String>(); // the x titles
        ArrayList<String> ytitle = new ArrayList<String>(); // the y titles

        // test data arrays
        double[] x1 = new double[]{1,2,3,4,5};
        double[] x2 = new double[]{1,2,3,4,5,6,7,8,9};
        double[] y1 = new double[]{11,22,33,44,55};
        double[] y2 = new double[]{11,22,33,44,55,66,77,88,99};
        double[] c1 = new double[]{1,2,3,4,5,6,7};
        double[] c2 = new double[]{31,32,33,34,35,36,37};
        double[] c3 = new double[]{51,52,53,54,55,56,57};
        String tx1 = "x1";
        String tx2 = "x2";
        String ty1 = "y1";
        String ty2 = "y2";



        // Because null differs from x1, DataTableModel treats the x vectors as not all equal, so
        // it pairs them one to one and skips the nulls. The columns become x1, y1, c1, c2, c3, x2,
        // y2, and there are 9 rows, the length of the longest array.
        x.add(x1);
        x.add(null);
        x.add(null);
        x.add(null);
        x.add(x2);

        y.add(y1);
        y.add(c1);
        y.add(c2);
        y.add(c3);
        y.add(y2);

        // The null title entries match the null x entries, so the seven titles line up with the
        // seven columns.
        xtitle.add(tx1);
        xtitle.add(null);
        xtitle.add(null);
        xtitle.add(null);
        xtitle.add(tx2);

        ytitle.add(ty1);
        ytitle.add("const");
        ytitle.add("const");
        ytitle.add("const");
        ytitle.add(ty2);


        /*
         * create the table
         */
        TableForm tf = new TableForm(x,y,xtitle, ytitle);
        tf.setVisible(true);
    }

}
