/*
 * Abstracts the video chip's graphics and colour memory fetches by clock phase.
 */
package mos.videochip.vicii;

public interface VICIIBUS {
    void getGFXBytePhi1(int address);
    int getGFXBytePhi2(int address);
    int getColor(int address);
}
