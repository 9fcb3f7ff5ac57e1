/*
 * Paints a list of strings, one font-height row each, and tracks a single selected row changed by
 * left-click or the arrow keys. Each change repaints and calls selectionChange, while a
 * double-click or Enter calls doubleClick. These are empty hooks for subclasses to override.
 */
package ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ListUI extends JComponent {
  public String[] items = new String[0];
  /**
   * -1 means no row is selected; populate does not reset it.
   */
  public int selectedRow = -1;

  public ListUI()  {
    super();
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
          if (e.getClickCount() == 2 && selectedRow != -1)
            doubleClick();
      }

      @Override
      public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
          // Rows are one font height tall, so with a height of 16 a press at y=40 picks row 2.
          // Presses below the last item clear the selection.
          int row = e.getY() / getFontMetrics(getFont()).getHeight();
          if (row != selectedRow) {
            selectedRow = row >= items.length ? -1 : row;
            repaint();
            selectionChange();
          }
        }
      }
    });

    // These bindings use the default focused input map, so the keys act only while the list has
    // focus.
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");

    getActionMap().put("enter", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        doubleClick();
      }
    });

    getActionMap().put("up", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (selectedRow!=0) {
          // When nothing is selected (-1) moving up should shift focus to last member of list
          if (selectedRow==-1)
            selectedRow = items.length-1;
          else
            selectedRow--;
          repaint();
          selectionChange();
        }
      }
    });

    getActionMap().put("down", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // From -1 this moves to row 0; at the last row it does nothing.
        if (selectedRow<items.length-1) {
          selectedRow++;
          repaint();
          selectionChange();
        }
      }
    });
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    g.setColor(Color.CYAN);
    g.fillRect(0, 0, getWidth(), getHeight());
    FontMetrics fm = getFontMetrics(getFont());
    // Starting one descent above zero puts each baseline at the row's bottom minus the descent,
    // and each highlight at the row index times the font height.
    int yPos = -fm.getMaxDescent();
    for (int row=0;row<items.length;row++) {
      if (row==selectedRow) {
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0,yPos + fm.getMaxDescent(), getWidth(), fm.getHeight());
      }
      yPos+=fm.getHeight();
      g.setColor(Color.BLACK);
      g.drawString(" " + items[row], 0 ,yPos);
    }
  }

  public void selectionChange() {
  }

  public void populate(String[] items) {
    this.items = items;
    repaint();
  }

  public void doubleClick() {
  }
}
