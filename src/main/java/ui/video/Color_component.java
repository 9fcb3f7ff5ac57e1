/*
 * Holds one labelled float setting with its default, its current value and an integer multiplier.
 */
package ui.video;

public class Color_component {
  public final int multiplier;
  public final float default_value;
  public final String label;
  public float value;
  Color_component(String label,float default_value, int multiplier) {
    this.label = label;
    value = default_value;
    this.default_value = default_value;
    this.multiplier = multiplier;
  }
}
