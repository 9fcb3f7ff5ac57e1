/*
 * Declares state text getters, defaultState and an update of one named element.
 */
package debug;

public interface ChipState {
    String getStateLabels();
    String getStateValues();
    void    defaultState();
    int     updateElement(String elementName, int value);
}
