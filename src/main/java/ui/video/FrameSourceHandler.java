/*
 * Keeps a pool of pixel buffers passed between a writer and a renderer, each tagged with a status.
 * setRenderFrameAndPrepareNext hands the frame being written, and the frame before it, over to
 * rendering, then gives the writer a fresh buffer. release returns finished frames to the pool,
 * and until it runs, getAvailable allocates new buffers.
 */
package ui.video;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FrameSourceHandler {
  private final static int AVAILABLE = 0;             // 0 Frame pixel data available to be overwritten
  private final static int ACTIVE = 1;                // 1 Frame pixel data being written to
  private final static int READYTORENDER = 2;         // 2 Ready to render using as current frame and previous frame
  private final static int RENDERING = 3;             // 3 Rendering
  private final static int READYTORELEASE = 4;        // 4 Can be released and made available
  private final static int maxFrameSize = 819200;
  private final Map<Integer, FrameSource> frame = new HashMap<>();
  private final AtomicInteger atomicInteger = new AtomicInteger(0);
  private FrameSource currentFrame;
  private FrameSource renderFrame;

  private class FrameSource {
    private final int id = atomicInteger.getAndIncrement();             // Unique ID
    private int status = AVAILABLE; // 0 available, 1 being written to, 2 ready to render, 3 rendering, 4 ready to release or keep
    private int lastValidPos = 0;
    /**
     * Ids start at 0, so the first frame's previous id points to itself.
     */
    private int previousFrameId = 0;
    int[] pixelData = new int[maxFrameSize];

    private void clear() {
      clear(0);
    }

    private void prepareToRelease() {
      if (status!=AVAILABLE)
          status = READYTORELEASE;
    }

    /**
     * Zeroes only up to lastValidPos. With lastValidPos at 100, clear(0) wipes indices 0 to 99 and
     * keeps 100, while clear(150) wipes nothing and raises it to 150.
     */
    public void clear(int pos) {
      while(pos<lastValidPos)
        pixelData[pos++] = 0;

      lastValidPos = pos;
    }
  }

  private void prepareNextFrame() {
    FrameSource nextFrame=getAvailable();
    nextFrame.previousFrameId=currentFrame.id;
    currentFrame.status = READYTORENDER;
    currentFrame = nextFrame;
    currentFrame.status = ACTIVE;
  }

  private FrameSource getAvailable() {

    for (Map.Entry<Integer, FrameSource> entry : frame.entrySet()) {
      FrameSource checkAvailable = entry.getValue();
      if (checkAvailable.status == AVAILABLE) {
        checkAvailable.clear();
        return checkAvailable;
      }
    }

    FrameSource frameSource = new FrameSource();
    frame.put(frameSource.id,frameSource);

    System.out.println("New frame created with id=" + frameSource.id);

    return frameSource;
  }

  public void release() {

    for (Map.Entry<Integer, FrameSource> entry : frame.entrySet()) {
      FrameSource checkReadyToRelease = entry.getValue();
      if (checkReadyToRelease.status == READYTORELEASE) {
          checkReadyToRelease.status = AVAILABLE;
        }
    }
  }

  {
      // Instance initializers run in textual order, so the map and id counter above already exist
      // when the first frame is made.
      currentFrame = getAvailable();
      renderFrame = currentFrame;
  }

  public FrameSourceHandler() {
  }

  public void setRenderFrameAndPrepareNext() {
    renderFrame.prepareToRelease();
    // The old render frame and its predecessor become releasable unless they are already
    // available.
    frame.get(renderFrame.previousFrameId).prepareToRelease();
    renderFrame = currentFrame;
    renderFrame.status = RENDERING;
    frame.get(renderFrame.previousFrameId).status = RENDERING;
    // Because renderFrame is now the same object as currentFrame, prepareNextFrame leaves it
    // READYTORENDER while its predecessor stays RENDERING.
    prepareNextFrame();
  }
}
