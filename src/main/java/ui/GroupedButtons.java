/*
 * Builds a set of mutually exclusive buttons. Their listener records the chosen index in selected
 * and calls the subclass's execute, but only when the index actually changes.
 */
package ui;

import java.awt.event.ItemEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

public abstract class GroupedButtons {
  public final AbstractButton[]  items;
  /**
   * Stays -1 until a button is first selected.
   */
  public int selected=-1;


  protected GroupedButtons(String[] titles) {
    super();
    ButtonGroup group = new ButtonGroup();
    items = new AbstractButton[titles.length];

    for (int i=0;i<titles.length;i++) {
      final int sp=i;
      AbstractButton item = items[i] = button(titles[i]);
      group.add(item);
      item.addItemListener(e -> {
        // Deselection events and reselecting the current index are ignored, so execute runs once
        // per real change.
        if (e.getStateChange() == ItemEvent.SELECTED && selected != sp) {
          selected = sp;
          execute();
        }
      });
    }
  }

  public void enable_buttons(boolean set) {
    for (AbstractButton button:items)
      if (button.isEnabled()^set)
        button.setEnabled(set);
  }

  /**
   * Selecting through the model fires the item listener, so execute runs if the index differs.
   */
  public void setButton(int number) {
    items[number].setSelected(true);
  }

  protected AbstractButton button(String title) {
    return new JRadioButton(title);
  }

  public abstract void execute();

  public void populate(JComponent component) {
    for (AbstractButton ab:items)
      component.add(ab);
  }
}
