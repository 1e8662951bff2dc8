// Stand-in for the Paper API: the input values a player submitted with a dialog button, by input key.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    /** Null when there is no text input with this key. */
    String getText(String key);

    Boolean getBoolean(String key);

    Float getFloat(String key);
}
