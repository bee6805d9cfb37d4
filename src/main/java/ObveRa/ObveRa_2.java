/*
 * Holds the product type codes, the selected type (SDJ, 5), and the title color as both a hex
 * string and an RGB int.
 */
package ObveRa;

public class ObveRa_2 {//product type
    public static int SMARTDOOR=0;
    public static int YINGLONG=1;
    public static int OMKER=2;
    public static int JETWAY=3;
    public static int VSAFE=4;
    public static int SDJ=5;

    public static  int type=SDJ;


    public static String titleColor="#27a661";
    public static int nTitleColor=0x27a661;
}
