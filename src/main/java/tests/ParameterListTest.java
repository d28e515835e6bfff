/*
 * Splits a sample command line into arguments, keeping quoted values as one argument, and builds a
 * ParameterList from them. The printed lookups cover a plain value, a quoted value with spaces, a
 * flag without value, a name followed by several values, a value with backslashes, and "hans",
 * which only occurs inside a value.
 */
package tests;

import de.fernausoft.commons.parameter.ParameterList;
import de.bravania.share.Utils;

public class ParameterListTest {

    public static void main(String[] args) {
        String paramTest = "--name1 value1 --name2 \"value 2 mit Spaces\" --name3 --name4 val1 val2 val3 --name5 \"hans\\wurst\\rabe\"";
        String[] arg = Utils.parseArguments(paramTest);
        ParameterList params = Utils.parseParameterList(arg);

        System.out.println(params.containsParameter("hans"));
        System.out.println(params.getParameter("name1"));
        System.out.println(params.getParameter("name2"));
        System.out.println(params.getParameter("name3"));
        System.out.println(params.getParameter("name4"));
        System.out.println(params.getParameter("name5"));
    }

}
