/*
 * Makes labels that share one growing size, so every label in a group reports the largest
 * preferred size any of them has computed so far.
 */
package ui;

import java.awt.Dimension;

import javax.swing.JLabel;

public class JLabelGroup {
  private final Dimension maxDimensions = new Dimension(1, 1);

  public JLabel getLabel(String labelTitle) {

    return new JLabel(labelTitle) {
      public Dimension getPreferredSize() {
        Dimension temp = super.getPreferredSize();
        if (temp.width>maxDimensions.width)
          maxDimensions.width = temp.width;
        if (temp.height>maxDimensions.height)
          maxDimensions.height=temp.height;

        return maxDimensions;
      }
    };
  }
}
