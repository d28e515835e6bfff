/*
 * Groups already-split arguments under the --name that precedes them, in an insertion-ordered map
 * of value lists. Lookups return the values of a parameter's first occurrence, joined by spaces.
 */
package de.fernausoft.commons.parameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Liste der Parameter einer Kommandozeile der Form {@code --name wert1 wert2 --flag}. Ein Wert,
 * vor dem kein Parameter steht, gehört zu keinem Parameter und wird verworfen.
 */
public class ParameterList {

    private final Map<String, List<String>> parameters = new LinkedHashMap<>();

    /**
     * @param args die bereits zerlegten Argumente
     */
    public ParameterList(String[] args) {
        List<String> values = null;
        for (String arg : args) {
            // A bare "--" counts as a value, not a parameter, because its name would be empty.
            if (arg.startsWith("--") && arg.length() > 2) {
                String name = arg.substring(2);
                // Nur das erste Vorkommen eines Parameters zählt; weitere sammeln ihre Werte ins Leere.
                values = new ArrayList<>();
                parameters.putIfAbsent(name, values);
            } else if (values != null) {
                values.add(arg);
            }
        }
    }

    public boolean containsParameter(String name) {
        return parameters.containsKey(name);
    }

    /**
     * @return die Werte des ersten {@code --name}, durch ein Leerzeichen verbunden; "" bei einem
     *         Schalter ohne Wert, {@code null} wenn der Parameter fehlt
     */
    public String getParameter(String name) {
        List<String> values = parameters.get(name);
        return values == null ? null : String.join(" ", values);
    }
}
