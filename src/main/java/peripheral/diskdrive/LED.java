/*
 * Models a drive LED whose brightness is the share of clock ticks it was lit since the last
 * sample. switch_on adds up lit time, and intensity_changed turns it into a 0–1 factor that
 * getColor scales the base RGB by.
 */
package peripheral.diskdrive;

import java.awt.Color;

public class LED
{
  private boolean ON = false;
  private final int r, g, b;

  private float intensity_factor;
  private int last_clock_tick;
  private int intensity;
  private int interval_start;

  public boolean power;

  public LED(int r, int g, int b)
  {
    this.r = r;
    this.g = g;
    this.b = b;
  }

  /**
   * Factor is lit ticks divided by ticks since the last call. From 100 to 200, lit since 150:
   * 1+200-150=51, so 51/100=0.51. It returns whether the factor changed and resets the count for
   * the next interval.
   */
  boolean intensity_changed(int tick)
  {
    int period = tick - last_clock_tick;
    if(period <= 0) period = 1;
    if(ON)
    {
      intensity += 1 + tick - interval_start;
      interval_start = tick;
    }
    if(intensity < 0) intensity = 0;
    else if(intensity > period) intensity = period;
    float new_intensity_factor = intensity / (period * 1f);
    boolean changed = new_intensity_factor != intensity_factor;
    intensity_factor = new_intensity_factor;
    intensity = 0;
    last_clock_tick = tick;
    return changed;
  }

  void switch_on(boolean set, int tick)
  {
    // An unpowered LED can never be switched on.
    set &= power;
    if(ON ^ set)
    {
      ON = set;
      if(set) interval_start = tick;
      else intensity += tick - interval_start;
    }
  }

  void power(boolean power, int tick)
  {
    this.power = power;
    // Powering jumps straight to full or zero brightness instead of waiting for the next sample.
    intensity_factor = intensity = power ? 1 : 0;
    switch_on(power, tick);
  }

  Color getColor()
  {
    return new Color((int) (intensity_factor * r), (int) (intensity_factor * g), (int) (intensity_factor * b));
  }
}
