// Stand-in for the outside helper pub.functions.StrFuncs, which no registry serves.
package pub.functions;

public class StrFuncs {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
