/*
 * Lets the user rebind the host key code and key location behind each KEYBOARD_KEY constant, and
 * saves the bindings per input locale. The constructor builds a drawn keyboard and a grid of 64
 * buttons with labels. It then picks built-in defaults for the locale, prefers a saved file of the
 * right size, and decodes the chosen bytes into the constants through init and load_kb. A press on
 * a selected grid button or on a focused drawn key follows one swap rule. Bindings live in mutable
 * enum fields, so edits here change state that every other user of KEYBOARD_KEY sees.
 */
package config;

import app.Application;

import input.CBMKeyboard;
import input.CBMKeyboard.KEYBOARD_KEY;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.im.InputContext;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class KeyboardUI extends JPanel {

    /**
     * Bytes of the locale's built-in mapping resource, in the same 320-byte layout as a saved
     * file; reset decodes these without touching buffer.
     */
    private final byte[] default_values;
    /**
     * Bytes that init decodes: the saved file when it is exactly 0x140 bytes long, otherwise the
     * default_values array itself.
     */
    private byte[] buffer;
    /**
     * Indexed by KEYBOARD_KEY ordinal, 0 to 63; each button carries the key's name, and the label
     * beside it shows that key's current binding.
     */
    private final JToggleButton[] buttons;
    private final JLabel[] labels;
    private final JButton save;
    /**
     * Index of the selected grid button, which is also the ordinal of the key it edits, or -1 when
     * none is selected; the grid key listener ignores presses while it is -1.
     */
    private int current_selected = -1;
    /**
     * The config/keyboard folder under the application's jar directory; save writes <locale>.kb
     * here and the constructor reads the same file.
     */
    private final File theDir;
    /**
     * Caption font for drawn keys, loaded once per class from a bundled font file; on a read or
     * format error it falls back to 14-point Monospaced, and createIcon derives its sizes from it.
     */
    private static Font customFont;
    private JLabel status = new JLabel("Select a key to preview/change mapping");
    static {
        try {
            final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            final InputStream input = Objects.requireNonNull(Application.class.getClassLoader().getResourceAsStream("assets/images/keyboard/AvantGardeGothicC-Demi.otf"));
            customFont = Font.createFont(Font.TRUETYPE_FONT, input);
            ge.registerFont(customFont);
        } catch (final IOException | FontFormatException e) {
            customFont = new Font("Monospaced", Font.PLAIN, 14);
        }
    }
    /**
     * Static, so one group holds every drawn key of every KeyboardUI instance, and at most one of
     * them is selected at a time.
     */
    private static final ButtonGroup g= new ButtonGroup();


    public KeyboardUI() {
        setLayout(new BorderLayout());

        JPanel container= new JPanel();
        container.setLayout(new BoxLayout(container,BoxLayout.PAGE_AXIS));
        add(container,BorderLayout.NORTH);

        JPanel statusHolder= new JPanel(new BorderLayout());
        statusHolder.add(status,BorderLayout.WEST);
        container.add(statusHolder);

        // Four toolbars of drawn keys in keyboard order; text captions are rendered by createIcon,
        // and the other keys use bundled images.
        JToolBar row= new JToolBar();
        row.setFloatable(false);

        row.add(new CBMKeyButton(Application.getAppIcon("assets/images/keyboard/leftarrowkey.png"),CBMKeyboard.KEYBOARD_KEY.leftward_arrow));
        row.add(new CBMKeyButton(new String[]{"!","1"},CBMKeyboard.KEYBOARD_KEY.kb_1));
        row.add(new CBMKeyButton(new String[]{"\"","2"},CBMKeyboard.KEYBOARD_KEY.kb_2));
        row.add(new CBMKeyButton(new String[]{"#","3"},CBMKeyboard.KEYBOARD_KEY.kb_3));
        row.add(new CBMKeyButton(new String[]{"$","4"},CBMKeyboard.KEYBOARD_KEY.kb_4));
        row.add(new CBMKeyButton(new String[]{"%","5"},CBMKeyboard.KEYBOARD_KEY.kb_5));
        row.add(new CBMKeyButton(new String[]{"&","6"},CBMKeyboard.KEYBOARD_KEY.kb_6));
        row.add(new CBMKeyButton(new String[]{"'","7"},CBMKeyboard.KEYBOARD_KEY.kb_7));
        row.add(new CBMKeyButton(new String[]{"(","8"},CBMKeyboard.KEYBOARD_KEY.kb_8));
        row.add(new CBMKeyButton(new String[]{")","9"},CBMKeyboard.KEYBOARD_KEY.kb_9));
        // The empty first caption still takes a line, so "0" sits on the second line, like the
        // lower symbols of the other digit keys.
        row.add(new CBMKeyButton(new String[]{"","0"},CBMKeyboard.KEYBOARD_KEY.kb_0));
        row.add(new CBMKeyButton(new String[]{"+"},CBMKeyboard.KEYBOARD_KEY.plus));
        row.add(new CBMKeyButton(new String[]{"-"},CBMKeyboard.KEYBOARD_KEY.minus));
        row.add(new CBMKeyButton(Application.getAppIcon("assets/images/keyboard/poundPadded.png"),CBMKeyboard.KEYBOARD_KEY.pound));
        row.add(new CBMKeyButton(new String[]{"CLR","HOME"},CBMKeyboard.KEYBOARD_KEY.clr_home));
        row.add(new CBMKeyButton(new String[]{"INST","DEL"},CBMKeyboard.KEYBOARD_KEY.inst_del));

        container.add(row);

        row= new JToolBar();
        row.setFloatable(false);

        row.add(new CBMKeyButton(new String[]{"CTRL"},CBMKeyboard.KEYBOARD_KEY.control));
        row.add(new CBMKeyButton(new String[]{"Q"},CBMKeyboard.KEYBOARD_KEY.kb_q));
        row.add(new CBMKeyButton(new String[]{"W"},CBMKeyboard.KEYBOARD_KEY.kb_w));
        row.add(new CBMKeyButton(new String[]{"E"},CBMKeyboard.KEYBOARD_KEY.kb_e));
        row.add(new CBMKeyButton(new String[]{"R"},CBMKeyboard.KEYBOARD_KEY.kb_r));
        row.add(new CBMKeyButton(new String[]{"T"},CBMKeyboard.KEYBOARD_KEY.kb_t));
        row.add(new CBMKeyButton(new String[]{"Y"},CBMKeyboard.KEYBOARD_KEY.kb_y));
        row.add(new CBMKeyButton(new String[]{"U"},CBMKeyboard.KEYBOARD_KEY.kb_u));
        row.add(new CBMKeyButton(new String[]{"I"},CBMKeyboard.KEYBOARD_KEY.kb_i));
        row.add(new CBMKeyButton(new String[]{"O"},CBMKeyboard.KEYBOARD_KEY.kb_o));
        row.add(new CBMKeyButton(new String[]{"P"},CBMKeyboard.KEYBOARD_KEY.kb_p));
        row.add(new CBMKeyButton(new String[]{"@"},CBMKeyboard.KEYBOARD_KEY.kb_at));
        row.add(new CBMKeyButton(Application.getAppIcon("assets/images/keyboard/asterixkey.png"),CBMKeyboard.KEYBOARD_KEY.asterix));
        row.add(new CBMKeyButton(Application.getAppIcon("assets/images/keyboard/uparrowkey.png"),CBMKeyboard.KEYBOARD_KEY.upward_arrow));
        row.add(new CBMKeyButton(new String[]{"RESTORE"},null));

        container.add(row);

        row= new JToolBar();
        row.setFloatable(false);
        row.add(new CBMKeyButton(new String[]{"RUN","STOP"},CBMKeyboard.KEYBOARD_KEY.run_stop));
        row.add(new CBMKeyButton(new String[]{"SHIFT","LOCK"},null));
        row.add(new CBMKeyButton(new String[]{"A"},CBMKeyboard.KEYBOARD_KEY.kb_a));
        row.add(new CBMKeyButton(new String[]{"S"},CBMKeyboard.KEYBOARD_KEY.kb_s));
        row.add(new CBMKeyButton(new String[]{"D"},CBMKeyboard.KEYBOARD_KEY.kb_d));
        row.add(new CBMKeyButton(new String[]{"F"},CBMKeyboard.KEYBOARD_KEY.kb_f));
        row.add(new CBMKeyButton(new String[]{"G"},CBMKeyboard.KEYBOARD_KEY.kb_g));
        row.add(new CBMKeyButton(new String[]{"H"},CBMKeyboard.KEYBOARD_KEY.kb_h));
        row.add(new CBMKeyButton(new String[]{"J"},CBMKeyboard.KEYBOARD_KEY.kb_j));
        row.add(new CBMKeyButton(new String[]{"K"},CBMKeyboard.KEYBOARD_KEY.kb_k));
        row.add(new CBMKeyButton(new String[]{"L"},CBMKeyboard.KEYBOARD_KEY.kb_l));
        row.add(new CBMKeyButton(new String[]{"[",":"},CBMKeyboard.KEYBOARD_KEY.colon));
        row.add(new CBMKeyButton(new String[]{"]",";"},CBMKeyboard.KEYBOARD_KEY.semicolon));
        row.add(new CBMKeyButton(new String[]{"="},CBMKeyboard.KEYBOARD_KEY.equal));
        row.add(new CBMKeyButton(new String[]{"RETURN"},CBMKeyboard.KEYBOARD_KEY.kb_return));

        container.add(row);

        row= new JToolBar();
        row.setFloatable(false);
        row.add(new CBMKeyButton(Application.getAppIcon("assets/images/keyboard/commodorekey.png"),CBMKeyboard.KEYBOARD_KEY.cbm));
        row.add(new CBMKeyButton(new String[]{"SHIFT"},CBMKeyboard.KEYBOARD_KEY.l_shift));
        row.add(new CBMKeyButton(new String[]{"Z"},CBMKeyboard.KEYBOARD_KEY.kb_z));
        row.add(new CBMKeyButton(new String[]{"X"},CBMKeyboard.KEYBOARD_KEY.kb_x));
        row.add(new CBMKeyButton(new String[]{"C"},CBMKeyboard.KEYBOARD_KEY.kb_c));
        row.add(new CBMKeyButton(new String[]{"V"},CBMKeyboard.KEYBOARD_KEY.kb_v));
        row.add(new CBMKeyButton(new String[]{"B"},CBMKeyboard.KEYBOARD_KEY.kb_b));
        row.add(new CBMKeyButton(new String[]{"N"},CBMKeyboard.KEYBOARD_KEY.kb_n));
        row.add(new CBMKeyButton(new String[]{"M"},CBMKeyboard.KEYBOARD_KEY.kb_m));
        row.add(new CBMKeyButton(new String[]{"<",","},CBMKeyboard.KEYBOARD_KEY.comma));
        row.add(new CBMKeyButton(new String[]{">","."}, CBMKeyboard.KEYBOARD_KEY.period));
        row.add(new CBMKeyButton(new String[]{"?","/"},CBMKeyboard.KEYBOARD_KEY.forward_slash));
        row.add(new CBMKeyButton( new String[]{"SHIFT"},CBMKeyboard.KEYBOARD_KEY.r_shift));
        row.add(new CBMKeyButton( Application.getAppIcon("assets/images/keyboard/crsrkeyv.png"), CBMKeyboard.KEYBOARD_KEY.crsr_u_d));
        row.add(new CBMKeyButton( Application.getAppIcon("assets/images/keyboard/crsrkeyh.png"), CBMKeyboard.KEYBOARD_KEY.crsr_l_r));

        container.add(row);

        JPanel grid=new JPanel(new GridLayout(1,4));
        grid.setBorder(BorderFactory.createTitledBorder("Standard keys"));

        theDir = new File(Application.jarDir+ File.separator+"config"+File.separator+"keyboard");

        // The grid assumes KEYBOARD_KEY has exactly 64 constants in this order: button i shows and
        // edits keys[i], and updateKeys writes labels by ordinal.
        buttons = new JToggleButton[64];
        labels = new JLabel[64];
        KEYBOARD_KEY[] keys = KEYBOARD_KEY.values();


        // Shared by all 64 grid buttons. Consuming the event stops the focused button's own key
        // bindings, such as space toggling it, from acting on the press.
        KeyListener listener= new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                e.consume();
                // Any press while a grid key is selected marks the mapping unsaved, even if it
                // rebinds the key to what it already had.
                if(current_selected != -1) save.setEnabled(true);
                else return;
                KEYBOARD_KEY[] keys = KEYBOARD_KEY.values();
                int key_value = e.getKeyCode();
                // Keys with no virtual key constant report 0 here, and the extended key code still
                // tells them apart.
                if(key_value == 0) key_value = e.getExtendedKeyCode();
                // Swap: the first key already bound to the pressed code and location takes over
                // the selected key's old binding. If A holds 65 and B holds 66, selecting A and
                // pressing 66 leaves B with 65 and A with 66.
                for(KEYBOARD_KEY key:keys) {
                    if( key.keyboard_mapping == key_value &&
                            key.location == e.getKeyLocation()) {
                        key.keyboard_mapping= keys[current_selected].keyboard_mapping;
                        key.location= keys[current_selected].location;
                        break;
                    }
                }
                // Written after the loop, because the loop needs the selected key's old binding to
                // hand over.
                keys[current_selected].keyboard_mapping = key_value;
                keys[current_selected].location = e.getKeyLocation();
                updateKeys();
            }
        };
        for (int i = 0; i < 64; i+=16) {
            JPanel item = new JPanel();
            item.setLayout(new BoxLayout(item, BoxLayout.PAGE_AXIS));
            for (int j = 0; j < 16; j++) {
                int number= i + j;
                JPanel element = new JPanel(new GridLayout(1,2));
                buttons[number] = new JToggleButton("" + keys[number]);
                // Keeps at most one grid button selected. Selecting button 5 while 3 is selected
                // deselects 3; the listener on button 3 then finds current_selected still 3 and
                // sets it to -1, and the assignment below overwrites that with 5.
                buttons[number].addChangeListener(e -> {
                    if(buttons[number].isSelected()) {
                        if(current_selected != -1 && current_selected != number) buttons[current_selected].setSelected(false);
                        current_selected = number;
                    } else if(current_selected == number) current_selected = -1;
                });
                buttons[number].addKeyListener(listener);
                labels[number] = new JLabel();
                element.add(buttons[number]);
                element.add(labels[number]);
                item.add(element);
            }
            grid.add(item);
        }
        add(grid,BorderLayout.CENTER);
        JPanel options=new JPanel(new GridLayout(1,3));

        JButton reset= new JButton("reset");
        // Decodes the built-in defaults into the keys but leaves buffer alone, so cancel still
        // returns to the mapping loaded at construction.
        AbstractAction reset_values= new AbstractAction("reset") {
            @Override
            public void actionPerformed(ActionEvent e) {
                load_kb(default_values);
                updateKeys();
                save.setEnabled(true);
            }
        };
        reset.setAction(reset_values);
        save= new JButton("save");
        AbstractAction save_configuration = new AbstractAction("save") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The 0x140-byte layout that load_kb reads: four big-endian code bytes per key for
                // 64 keys in ordinal order (key n at byte 4n), then one location byte per key from
                // 0x100.
                byte[] output = new byte[0x140];
                KEYBOARD_KEY[] keys = KEYBOARD_KEY.values();
                for (int i=0;i<0x100;i+=4) {
                    int value = keys[i>>2].keyboard_mapping;
                    for(int j=0;j<4;j++) {
                        // Takes the top byte, then shifts the next byte into place, so 0x12345678
                        // is written as 12 34 56 78. For codes with the top bit set, >> fills with
                        // sign bits, but the cast keeps only the low 8 bits.
                        output[i +j] = (byte) ((value & 0xff000000) >> 24);
                        value<<=8;
                    }
                }
                for (int i=0;i<0x40;i++) output[0x100+i]=(byte)keys[i].location;

                // The file name is the input locale's string form, e.g. de_DE.kb, which is the
                // same name the constructor looks for.
                String name= InputContext.getInstance().getLocale().toString();
                Application.writeFile(new File(theDir+File.separator+name+".kb"),output);
                save.setEnabled(false);
            }
        };
        save.setAction(save_configuration);
        JButton cancel= new JButton("cancel");
        cancel.addActionListener(e -> {
            // Undoes the unsaved changes: the mapping that was loaded comes back.
            init();
            updateKeys();
            save.setEnabled(false);
        });

        options.add(reset);
        options.add(save);
        options.add(cancel);

        add(options,BorderLayout.SOUTH);


        String name= InputContext.getInstance().getLocale().toString();
        // Built-in defaults: a resource for the exact locale if present; otherwise de_DE for any
        // locale string ending in DE, such as fr_DE; otherwise default.kb.
        if(getClass().getClassLoader().getResourceAsStream("app/dallelin/"+name+".kb")!=null) {
            default_values=Application.getResource("app/dallelin/"+name+".kb");
        } else if(name.endsWith("DE")) {
            default_values=Application.getResource("app/dallelin/de_DE.kb");
        } else {
            default_values=Application.getResource("app/dallelin/default.kb");
        }

        buffer=null;
        File cfg=new File(theDir + File.separator + name + ".kb");
        if (cfg.exists()) {
            buffer = Application.readFile(cfg);
        }
        // A missing file, a null read result or any length other than 0x140 falls back to the
        // built-in defaults, because load_kb reads exactly 0x140 bytes.
        if(buffer==null || buffer.length!=0x140) {
            buffer=default_values;
        }
        // Runs after default_values and buffer are settled, and before updateKeys, which renders
        // the bindings that init has just placed in the keys.
        init();

        updateKeys();
    }

    /**
     * Reverses save: bytes 4n to 4n+3 form key n's code big-endian. The & 0xff stops sign
     * extension, so 00 00 00 A0 gives 160 rather than -96. The parameter shadows the field; the
     * callers pass either buffer or default_values.
     */
    private void load_kb(byte[] buffer){

        KEYBOARD_KEY[] keys= KEYBOARD_KEY.values();
        for(int i=0;i<0x100;i+=4) {
            int value=0;
            for(int j=0;j<4;j++) {
                value<<=8;
                value|=buffer[i+j]&0xff;
            }
            keys[i>>2].keyboard_mapping = value;
        }
        for(int i=0;i<0x40;i++) {
            // Stored as a signed byte; KeyEvent location constants are small non-negative values,
            // so they read back unchanged.
            keys[i].location = buffer[0x100 + i];
        }
    }
    /**
     * Reloads buffer, the mapping chosen at construction, into the keys; it does not redraw the
     * labels, so each call here is followed by updateKeys.
     */
    public void init() {
        load_kb(buffer);
    }

    /**
     * A label reads " undefined" for code 0. Otherwise it shows the key text, or the decimal code
     * when that text starts with "unknown" in any letter case, followed by "- L" or " - R" for the
     * left or right location.
     */
    private void updateKeys() {
        for(KEYBOARD_KEY key:KEYBOARD_KEY.values()) {
            String location = "";
            if(key.location == KeyEvent.KEY_LOCATION_LEFT) {
                location = "- L";
            } else if(key.location == KeyEvent.KEY_LOCATION_RIGHT) {
                location = " - R";
            }
            String t= KeyEvent.getKeyText(key.keyboard_mapping);
            if(t.toLowerCase().startsWith("unknown")) t=""+key.keyboard_mapping;
            labels[key.ordinal()].setText(" " + ((key.keyboard_mapping == 0) ? "undefined" : t + location));
        }
    }

    /**
     * Draws each caption entry as one black line at x 0 on a transparent image 32 pixels high. A
     * 1x1 scratch image supplies the font metrics, so the final width is known before the real
     * image is made.
     */
    private static ImageIcon createIcon(String[] text) {
        BufferedImage img = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        FontMetrics fm;
        int max=0;
        int lineDistance;
        int offsetY;
        Font font;
        // Fewer lines get larger type: one line is 16-point moved down 8 pixels, two lines are
        // 14-point moved down 1, and three lines are 10-point at the top.
        switch (text.length) {
            case 2:
                font=customFont.deriveFont(Font.PLAIN,14);
                offsetY=1;
                break;
            case 3:
                font=customFont.deriveFont(Font.PLAIN,10);
                offsetY=0;
                break;
            default:
                font=customFont.deriveFont(Font.PLAIN,16);
                offsetY=8;
        }
        g.setFont(font);
        fm = g.getFontMetrics();
        for (String s : text) {
            int width = fm.stringWidth(s);
            if (max < width) max = width;
        }
        // The width is the widest line plus one 'W' of padding; successive baselines are one font
        // height apart.
        max += fm.charWidth('W');
        lineDistance = fm.getHeight();
        g.dispose();
        img = new BufferedImage(max,32,BufferedImage.TYPE_INT_ARGB);
        g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setFont(font);
        g.setColor(Color.BLACK);
        // The first baseline sits one ascent below offsetY, so the tallest glyphs of the first
        // line start near offsetY.
        int ypos=fm.getAscent()+offsetY;
        for (String s : text) {
            g.drawString(s, 0, ypos);
            ypos += lineDistance;
        }
        g.dispose();
        ImageIcon icon = new ImageIcon(img);
        return icon;
    }

    /**
     * Toggle button for one key of the drawn keyboard; pressing a physical key while it has focus
     * rebinds its key. RESTORE (Page Up) and SHIFT LOCK (Caps Lock) have no key to rebind and stay
     * disabled.
     */
    private class CBMKeyButton extends JToggleButton {
        /**
         * The constant this button rebinds; the listeners read it only when events arrive, so
         * setting it at the end of the constructor is early enough.
         */
        KEYBOARD_KEY key;

        void updateStatus() {
            String t= KeyEvent.getKeyText(key.keyboard_mapping);
            if(t.toLowerCase().startsWith("unknown")) t=""+key.keyboard_mapping;
            status.setText(key.name() + ": " + ((key.keyboard_mapping == 0) ? "undefined" : t));
        }

        CBMKeyButton(String[] keyText, KEYBOARD_KEY key){
            addActionListener(e -> updateStatus());
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    e.consume();
                    // Same swap rule as the grid, applied through updateKey, followed by a refresh
                    // of the status line.
                    updateKey(CBMKeyButton.this.key, e);
                    updateStatus();
                }
            });
            setIcon(createIcon(keyText));
            // Only this constructor disables buttons that have no key; the image constructor
            // leaves its buttons enabled.
            setEnabled(key != null);
            g.add(this);
            this.key = key;
        }

        CBMKeyButton(ImageIcon icon,KEYBOARD_KEY key) {
            addActionListener(e -> updateStatus());
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    e.consume();
                    updateKey(CBMKeyButton.this.key, e);
                    updateStatus();
                }
            });
            setIcon(icon);
            g.add(this);
            this.key = key;
        }
    }
    /**
     * Used by the drawn keys; it applies the grid listener's swap rule to selectedKey and always
     * enables save. When no other key holds the pressed code and location, only selectedKey
     * changes.
     */
    private void updateKey(KEYBOARD_KEY selectedKey, KeyEvent e) {
        save.setEnabled(true);
        KEYBOARD_KEY[] keys = KEYBOARD_KEY.values();
        int key_value = e.getKeyCode();
        if(key_value == 0) key_value = e.getExtendedKeyCode();
        for(KEYBOARD_KEY key:keys) {
            if( key.keyboard_mapping == key_value &&
                    key.location == e.getKeyLocation()) {
                key.keyboard_mapping= selectedKey.keyboard_mapping;
                key.location= selectedKey.location;
                break;
            }
        }
        selectedKey.keyboard_mapping = key_value;
        selectedKey.location = e.getKeyLocation();
    }

}
