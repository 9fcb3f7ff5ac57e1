/*
 * Base for configuration panels that builds Swing widgets on demand and caches each one in a
 * shared map, so repeated requests for the same name return the same instance. Each getter
 * prefixes the name by widget kind and looks it up. On a miss it calls a factory method, which
 * subclasses can override or must supply, and stores the result. Helper builders lay out labeled
 * rows whose labels share one growing size, and a box of drive ROM selectors.
 */
package config;

import app.Application;

import debug.SystemLog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

import media.DiskViewer;

import rom.ROMConfiguration;
import rom.ROMHandler;

import ui.GroupedButtons;
import ui.PetsciiDisplay;
import ui.video.Palette;

public abstract class ConfigUI {

    /**
     * Cache of every widget built so far, keyed by a kind prefix plus the caller's name; values
     * are cast back on lookup, so a key must only ever hold its own kind.
     */
    protected final Map<String, Object> component = new HashMap<>();
    /**
     * Passed to ROMConfiguration when drives() builds its selectors.
     */
    protected final String hostId;
    /**
     * Largest label width and height seen by row() labels of this instance; maxDimensions holds
     * them as the size each such label reports.
     */
    private int maxLabelWidth;
    private int maxLabelHeight;
    private Dimension maxDimensions;

    public ConfigUI(final String hostId) {
        this.hostId = hostId;
    }

    // ---------------------------- GETTER

    public PetsciiDisplay getPetsciiDisplay(final String name) {
        // Prefixes keep kinds apart: a label and a toggle button with the same name get separate
        // entries.
        final String id = "pd_" + name;
        if (component.containsKey(id))
            return (PetsciiDisplay) component.get(id);

        final PetsciiDisplay newPetsciiDisplay = new PetsciiDisplay(Palette.readPalette("assets/palette/vicii/colodore.vpl"), ROMHandler.getROM("c64_chargen", "default"), 1, 38, 4);
        // The pen is set before clearing, and refresh runs after clear so the new display starts
        // from the cleared state.
        newPetsciiDisplay.setPen(6, 14);
        newPetsciiDisplay.clear(0);
        newPetsciiDisplay.refresh();
        component.put(id, newPetsciiDisplay);
        return newPetsciiDisplay;
    }

    public DiskViewer getDiskViewer(final String name) {
        final String id = "dv_" + name;
        // Logs the id on every call, cache hits included.
        SystemLog.out(id);
        if (component.containsKey(id))
            return (DiskViewer) component.get(id);

        final DiskViewer diskViewer = new DiskViewer(Palette.readPalette("assets/palette/vicii/colodore.vpl"), ROMHandler.getROM("c64_chargen", "default"));
        component.put(id, diskViewer);
        return diskViewer;
    }

    public GroupedButtons getGroupedButtons(final String name) {
        final String id = "gb_" + name;
        if (component.containsKey(id))
            return (GroupedButtons) component.get(id);

        final GroupedButtons gb = createGroupedButtons(name);
        component.put(id, gb);
        return gb;
    }

    public JToggleButton getToggleButton(final String name) {
        final String id = "tb_" + name;
        if (component.containsKey(id))
            return (JToggleButton) component.get(id);

        final JToggleButton tb = createToggleButton(name);
        // Applied only when a button is first built, so buttons returned by an overridden
        // createToggleButton also become unfocusable.
        tb.setFocusable(false);
        component.put(id, tb);
        return tb;
    }

    public JLabel getLabel(final String name) {
        final String id = "label_" + name;
        if (component.containsKey(id))
            return (JLabel) component.get(id);
        final JLabel tb = createLabel(name);
        component.put(id, tb);
        return tb;
    }

    /**
     * Two names get special starting text: tapecounter shows 000, and progress shows a time
     * placeholder in a bold 14-point monospaced font; any other name becomes the label's own text.
     */
    protected JLabel createLabel(final String name) {
        switch (name) {
            case "tapecounter":
                return new JLabel("000");
            case "progress":
                final JLabel progress = new JLabel(" -:-- / -:-- ");
                progress.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
                return progress;
        }
        return new JLabel(name);
    }

    protected JToggleButton createToggleButton(final String name) {
        // JCheckBox is a JToggleButton, so the default toggle is a check box; subclasses can
        // override this to return another kind.
        return new JCheckBox(name);
    }

    public JProgressBar getProgressBar(final String name) {
        final String id = "pb_" + name;
        if (component.containsKey(id))
            return (JProgressBar) component.get(id);

        final JProgressBar sl = createProgressBar(name);
        component.put(id, sl);
        return sl;
    }

    protected JProgressBar createProgressBar(final String name) {
        return new JProgressBar();
    }

    protected JSlider getSlider(final String name) {
        final String id = "sl_" + name;
        if (component.containsKey(id))
            return (JSlider) component.get(id);

        final JSlider sl = createSlider(name);
        component.put(id, sl);
        return sl;
    }

    protected JSlider createSlider(final String name) {
        return new JSlider();
    }

    /**
     * Subclasses must supply grouped buttons; getGroupedButtons caches whatever this returns under
     * the gb_ prefix.
     */
    protected abstract GroupedButtons createGroupedButtons(final String name);

    public JComponent getJComponent(final String name) {
        // Panels are cached under a panel+ prefix, so each name's panel is built once per
        // instance.
        final String id = "panel+" + name;
        if (component.containsKey(id))
            return (JComponent) component.get(id);

        final JComponent panel = createPanel(name);
        component.put(id, panel);
        return panel;
    }

    public abstract Config getConfig();

    /**
     * Does nothing here; subclasses may override it.
     */
    public void updateUI() {
    }

    // ---------------------------- PRIMITIVES

    protected JPanel row(final String label, final JComponent component) {
        // The label and widget sit in a flow panel pinned to the west edge of a border-layout
        // container, so rows stay left-aligned instead of stretching.
        final JPanel container = new JPanel(new BorderLayout());
        final JPanel panel = new JPanel(new FlowLayout());
        panel.add(new JLabel(label + ": ") {
            @Override
            public Dimension getPreferredSize() {
                // Every row() label reports the largest size measured so far by this instance, so
                // labels line up in a column; e.g. labels 40 and 70 pixels wide both report 70
                // once the second has been measured, though the first widens only when laid out
                // again.
                final Dimension temp = super.getPreferredSize();
                if (temp.width > maxLabelWidth || temp.height > maxLabelHeight) {
                    maxLabelWidth = Math.max(maxLabelWidth, temp.width);
                    maxLabelHeight = Math.max(maxLabelHeight, temp.height);
                    maxDimensions = new Dimension(maxLabelWidth, maxLabelHeight);
                }
                return maxDimensions;
            }
        });
        panel.add(component);
        container.add(panel, BorderLayout.WEST);
        return container;
    }

    protected JPanel drives() {
        // One row per drive model, each holding a combo box from ROMConfiguration for this host.
        final JPanel panel = Application.getBox("Drives");
        panel.add(row("C1541", ROMConfiguration.getComboBoxWithListener(hostId, "drive", "1541")));
        panel.add(row("C1571", ROMConfiguration.getComboBoxWithListener(hostId, "drive", "1571")));
        panel.add(row("C1581", ROMConfiguration.getComboBoxWithListener(hostId, "drive", "1581")));
        return panel;
    }

    // ---------------------------- ABSTRACT

    protected abstract JComponent createPanel(final String name);

}
