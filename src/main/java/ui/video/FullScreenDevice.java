/*
 * Builds a settings panel for one graphics device and switches a JFrame into and out of full
 * screen. The panel offers borderless or exclusive mode, resolution, colour depth, refresh rate
 * and a keep-aspect box. The constructor reads the device's display modes into the combo boxes.
 * setFullScreen(true) then sets up the window, a two-buffer strategy and the fs_ sizes that draw
 * uses to paint each frame centred between black side bars.
 */
package ui.video;

import app.Application;

import gameloop.GameLoopController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import ui.GroupedButtons;

class FullScreenDevice {
  private boolean exclusiveAvailable = false;
  private DisplayMode windowed;
  boolean fullscreen;
  final GraphicsDevice device;
  private int fs_height;
  private int fs_width;
  /**
   * fs_x and fs_y offset the picture so it sits centred on the screen.
   */
  private int fs_x;
  private int fs_y;
  /**
   * Index in screenResolutions of the resolution currently applied.
   */
  private int cs = 0;
  private DisplayMode fullscreen_mode;
  private int fs_refresh_rate;
  private int fs_bit_depth;
  private final JComboBox<String> screenResolutions = new JComboBox<>();
  private final JComboBox<Integer> ref = new JComboBox<>(), bd = new JComboBox<>();
  final JCheckBox keep_aspect = new JCheckBox();
  GroupedButtons method;

  FullScreenDevice(GraphicsDevice device,JPanel displayPanel) {
    this.device = device;
    keep_aspect.setText("Keep aspect ratio");
    keep_aspect.setSelected(true);
    createDisplayPanel(device,displayPanel);
  }

  private void createDisplayPanel(GraphicsDevice device,JPanel displayPanel) {
    JPanel methodPanel = new JPanel();
    // Index 1 is Exclusive, so the resolution combos are enabled only while it is chosen.
    method = new GroupedButtons(new String[]{"Borderless", "Exclusive"}) {
      public void execute() {
        enableExclusiveFSButtons(selected == 1);
      }
    };

    // Selecting Borderless fires execute, which disables the resolution combos.
    method.setButton(0);
    method.populate(methodPanel);

    JPanel res = new JPanel();
    res.setLayout(new BoxLayout(res, BoxLayout.Y_AXIS));
    res.add(methodPanel);

    DisplayMode[] modes = device.getDisplayModes();
    exclusiveAvailable = modes.length>0;
    if (exclusiveAvailable) {

      // Modes of equal size share the key width<<16|height, so each resolution appears once,
      // largest width first; 1920x1080 keys as 1920*65536+1080.
      TreeMap<Integer,DisplayMode> sort = new TreeMap<>(Collections.reverseOrder());

      for (DisplayMode mode : modes) {
        sort.put(mode.getWidth() << 16 | mode.getHeight(), mode);
      }

      int number_of_modes = sort.entrySet().toArray().length;

      Dimension[] screen_modes = new Dimension[number_of_modes];
      fullscreen_mode = device.getDisplayMode();
      fs_bit_depth = fullscreen_mode.getBitDepth();
      fs_refresh_rate = fullscreen_mode.getRefreshRate();

      int i = 0;
      for (Map.Entry<Integer, DisplayMode> entry : sort.entrySet()) {
        DisplayMode mode=entry.getValue();

        // Preselects the row that matches the device's current resolution.
        if (fullscreen_mode.getWidth() == mode.getWidth() && fullscreen_mode.getHeight() == mode.getHeight())
          cs = i;
        screenResolutions.addItem(mode.getWidth() + " x " + mode.getHeight());
        screen_modes[i++] = new Dimension(mode.getWidth(), mode.getHeight());
      }

      screenResolutions.setSelectedIndex(cs);
      screenResolutions.addActionListener(actionEvent -> {
        int i1 = screenResolutions.getSelectedIndex();
        // Reselecting the same row does nothing.
        if (cs != i1) {
          cs = i1;
          update_resolution((int)screen_modes[i1].getWidth(), (int)screen_modes[i1].getHeight(), modes);
        }
      });

      update_resolution(fullscreen_mode.getWidth(), fullscreen_mode.getHeight(), modes);

      res.add(new JSeparator());
      res.add(fs_panel("Resolution :", screenResolutions));
      res.add(fs_panel("Color depth :", bd));
      res.add(fs_panel("Refresh rate :", ref));
    }
    res.add(new JSeparator());
    res.add(keep_aspect);

    displayPanel.add(res,BorderLayout.NORTH);

    // The combos start disabled to match the Borderless default; with no display modes, both
    // method buttons are greyed too.
    enableExclusiveFSButtons(false);
    method.enable_buttons(exclusiveAvailable);
  }

  /**
   * Fills the colour depth and refresh rate combos with what the given size supports, highest
   * first. The previous choice is kept when still offered; otherwise the highest is taken. The
   * first matching mode is then stored in fullscreen_mode. A size with no modes returns early and
   * changes nothing. For example, if 24-bit was chosen and only 32 and 16 exist, 32 is selected.
   */
  private void update_resolution(int w, int h, DisplayMode[] modes) {
    Set<DisplayMode> validMode = new HashSet<>();
    Set<Integer> bit_depths = new TreeSet<>(Collections.reverseOrder());
    for (DisplayMode mode : modes)
      if (mode.getWidth() == w && mode.getHeight() == h) {
        validMode.add(mode);
        bit_depths.add(mode.getBitDepth());
      }
    if (validMode.size() == 0)
      return;
    int n = 0, index = 0;
    bd.removeAllItems();
    for (Integer integer : bit_depths) {
      int in = integer;
      bd.addItem(in);
      if (in == fs_bit_depth)
        index = n;
      n++;
    }

    bd.setSelectedIndex(index);
    fs_bit_depth = bd.getItemAt(index);
    Set<Integer> refreshRate = new TreeSet<>(Collections.reverseOrder());
    for (DisplayMode mode : validMode)
      if (mode.getBitDepth() == fs_bit_depth)
        refreshRate.add(mode.getRefreshRate());
    n = 0;
    index = 0;
    ref.removeAllItems();
    for (Integer integer : refreshRate) {
      int in = integer;
      ref.addItem(in);
      if (in == fs_refresh_rate)
        index = n;
      n++;
    }
    ref.setSelectedIndex(index);
    fs_refresh_rate = ref.getItemAt(index);
    for (DisplayMode mode : validMode)
      if (fs_refresh_rate == mode.getRefreshRate() && fs_bit_depth == mode.getBitDepth()) {
        fullscreen_mode = mode;
        break;
      }
  }

  void draw(BufferedImage processed,JFrame frame) {
    BufferStrategy strategy = frame.getBufferStrategy();
    // Buffer-strategy loop that redraws until a frame is shown without its contents being restored
    // or lost.
    while(true) {
      Graphics2D graphics = (Graphics2D) strategy.getDrawGraphics();

      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, GameLoopController.RENDERING_METHOD);
      AffineTransform t = graphics.getTransform();
      // Resets scaling so the fs_ values are device pixels.
      t.setToScale(1.0D, 1.0D);
      graphics.setTransform(t);
      graphics.setColor(Color.BLACK);
      // Left and right black bars, each fs_x wide, fill the space the aspect-corrected picture
      // leaves. At 1920x1080 the picture is 1440 wide and each bar is 240.
      graphics.fillRect(0, 0, fs_x, fs_height);
      graphics.drawImage(processed, fs_x, fs_y, fs_width, fs_height, null);
      graphics.fillRect(fs_width + fs_x, 0, fs_x, fs_height);

      Toolkit.getDefaultToolkit().sync();
      graphics.dispose();
      if (!strategy.contentsRestored()) {
        strategy.show();
        if (!strategy.contentsLost())
          break;
      }
    }
  }


  void setFullScreen(boolean set,JFrame frame) {
    if (set) {
      enableFullscreen(frame);
    } else {
      exitFullScreen(true,frame);
    }

    // The frame ignores system repaints only when full screen was actually entered, since draw
    // then paints it actively.
    frame.setIgnoreRepaint(fullscreen);
  }

  private void exitFullScreen(boolean visible,JFrame frame) {
    fullscreen = false;
    // windowed is set only when entering full screen, so it is restored only when
    // enableFullscreen saved it.
    if (windowed != null && device.isDisplayChangeSupported())
      device.setDisplayMode(windowed);
    device.setFullScreenWindow(null);
    // setUndecorated is allowed only on a frame that is not displayable, so the frame is disposed
    // first.
    frame.dispose();
    frame.setUndecorated(false);
    frame.setAlwaysOnTop(false);
    frame.setVisible(visible);
    frame.repaint();
    method.enable_buttons(exclusiveAvailable);
    // Re-enables the resolution combos whenever exclusive mode is available, whichever method
    // button is selected.
    enableExclusiveFSButtons(exclusiveAvailable);
    keep_aspect.setEnabled(true);
  }

  private void enableExclusiveFSButtons(boolean set) {
    ref.setEnabled(set);
    bd.setEnabled(set);
    screenResolutions.setEnabled(set);
  }

  private void enableFullscreen(JFrame frame) {
    // Null when the device listed no display modes, in which case the current mode is used.
    if (fullscreen_mode == null)
      fullscreen_mode = device.getDisplayMode();
    fs_height = fullscreen_mode.getHeight();
    // Keep-aspect makes the picture 4:3 at full height, so a height of 1080 gives a width of 1440.
    fs_width = keep_aspect.isSelected()? 4*fs_height/3:fullscreen_mode.getWidth();

    //  - get the device to see if it's FullScreen
    boolean isFullScreen = device.isFullScreenSupported();
    if (isFullScreen) {
      // - we can set it, so disable components

      //  - remove the title bar
      method.enable_buttons(false);
      enableExclusiveFSButtons(false);
      keep_aspect.setEnabled(false);
      frame.dispose();
      frame.setUndecorated(true);


      // Saved before any change so exitFullScreen can restore it.
      windowed = device.getDisplayMode();
      //  - tell the device
      device.setFullScreenWindow( frame );
      //  - create a double buffered screen so that active
      //  - rendering is faster and cleaner
      frame.createBufferStrategy( 2 );
      frame.setAlwaysOnTop(true);
      // Checked after setFullScreenWindow, since on some platforms mode changes are allowed only
      // in exclusive full screen.
      if (device.isDisplayChangeSupported()) {
        //  - change the display if supported
        device.setDisplayMode( fullscreen_mode );
      }
      fullscreen = true;
    }


    // Computed even when full screen was not entered; with a mode width of 1920 and fs_width of
    // 1440 this gives 240.
    fs_x = (fullscreen_mode.getWidth() >> 1) - (fs_width >> 1);
    fs_y = (fullscreen_mode.getHeight() >> 1) - (fs_height >> 1);
  }

  private static JPanel fs_panel(String label,JComponent p) {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(Application.resizedLabel(label,10));
    panel.add(p);
    return panel;
  }
}
