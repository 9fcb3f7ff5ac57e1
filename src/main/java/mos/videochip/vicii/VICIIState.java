/*
 * Builds a Swing panel of eight numbered rows, each with three short text fields and a toolbar of
 * six unlabelled toggle buttons. main shows the panel in a packed frame.
 */
package mos.videochip.vicii;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class VICIIState extends JPanel {
    
    public VICIIState() {
        
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        
        for(int row=0;row<8;row++) {
            add(row(row));
        }
    }
    
    private JPanel row(int number) {
        
        JPanel row = new JPanel();
        
        row.add(new JLabel(number+""));
        // Fields are 4, 4 and 3 columns wide.
        row.add(new JTextField(4));
        row.add(new JTextField(4));
        row.add(new JTextField(3));
        
        JToolBar toolBar = new JToolBar();
        
        // Keeps the toolbar fixed in its row instead of detachable.
        toolBar.setFloatable(false);
        
        toolBar.add(new JToggleButton());
        toolBar.add(new JToggleButton());
        toolBar.add(new JToggleButton());
        toolBar.add(new JToggleButton());
        toolBar.add(new JToggleButton());
        toolBar.add(new JToggleButton());

        row.add(toolBar);
        
        return row;
    }
    
    public static void main(String[] args) {
        
        JFrame frame = new JFrame();
        frame.add(new VICIIState());
        
        frame.revalidate();
        // Sizes the frame to its components' preferred sizes before it is shown.
        frame.pack();
        frame.setVisible(true);
    }
}
