package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * <p>
 * ScupCircularProgress can set the images consisting progress status
 * and play/stop playing all images.
 * </p>
 */
public class ScupCircularProgress extends ScupWidgetBase {

    /**
     * Local mirror of the play state. It is cleared when new images are set.
     */
    private boolean playing = false;

    /**
     * Registered ids for at most 50 images, one per index. A set of more than 50 throws
     * ArrayIndexOutOfBoundsException while registering.
     */
    private final int[] progressImageIds;

    private final ArrayList<Bitmap> progressImages;

    public ScupCircularProgress(ScupDialog dialog) {
        this(dialog, (ScupContainer) null);
    }

    public ScupCircularProgress(ScupDialog dialog, ScupContainer parent) {
        // 22 is the class id, the same as getClassId and the beginCommand calls.
        super(dialog, parent, 22);
        progressImageIds = new int[50];
        progressImages = new ArrayList<Bitmap>();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    int getClassId() {
        return 22;
    }

    /**
     * Starts the progress animation showing the set of images added by using
     * {@link #setProgressImages(Bitmap[])} method.
     */
    public void play() {
        applyState(true, false, false);
    }

    /**
     * Stops the progress animation.
     */
    public void stop() {
        applyState(false, false, false);
    }

    /**
     * play and stop send only on change, while forceSet sends anyway. Play uses method 32 and stop
     * uses 33, each followed by the state byte and the forceUpdate byte.
     */
    private void applyState(boolean state, boolean forceUpdate, boolean forceSet) {
        if (forceSet || this.playing != state) {
            this.playing = state;
            Communicator communicator = getCommunicator();
            if (communicator != null) {
                communicator.beginCommand(getDialogId(), getId(), 22,
                        (state) ? 32 : 33);
                communicator.writeByte((byte) (state ? 1 : 0), true);
                communicator.writeByte((byte) (forceUpdate ? 1 : 0), false);
                communicator.flush();
            }
        }
    }

    /**
     * Gets the animation state of circular progress object.
     * @return Playing state is playing true,
     * the other this state is false.
     */
    public boolean getState() {
        return this.playing;
    }

    /**
     * Set Bitmap[] which use as progress images containing progress status.
     * 
     * @param bitmapSet as Bitmap[] instance
     */
    public void setProgressImages(Bitmap[] bitmapSet) {
        applyProgressImages(bitmapSet, false);
    }

    /**
     * Set resource ids which are included in application.
     * 
     * @param set as integer value of progress image set.
     */
    public void setProgressImages(int[] set) {
        int length = set.length;
        int i = 0;
        Bitmap[] bitmaps = new Bitmap[length];

        for (i = 0; i < length; ++i) {
            bitmaps[i] = loadBitmap(set[i]);
        }

        applyProgressImages(bitmaps, false);
    }

    private void applyProgressImages(Bitmap[] set, boolean forceSet) {
        if (set != null) {
            int length = set.length;
            int[] setIds = new int[length];
            // Change detection compares the count and the first set.length stored ids. apply turns
            // false when the count or any of them differs.
            boolean apply = length == progressImages.size();
            for (int i = 0; i < length; ++i) {
                setIds[i] = (int) registerBitmap(set[i]);
                if (progressImageIds[i] != setIds[i]) {
                    apply = false;
                }
            }
            if (forceSet || apply == false) {
                progressImages.clear();
                for (int i = 0; i < set.length; ++i) {
                    progressImageIds[i] = setIds[i];
                    progressImages.add(set[i]);
                }

                // New images stop playback locally. play() must then be called again, and it will
                // send because playing is now false.
                if (this.playing) { /* new images reset the playing state */
                    this.playing = false;
                }
                Communicator communicator = getCommunicator();
                if (communicator != null) {
                    communicator.beginCommand(getDialogId(), getId(), 22,
                            34);
                    // The count goes first so the peer knows how many id/bitmap pairs follow.
                    communicator.writeInt(length, true);
                    communicator.writeBitmaps(setIds, set, false);
                    communicator.flush();
                }
            }
        } else {
            throw new IllegalArgumentException("Bitmap is invalid");
        }
    }

    @Override
    void resendState() {
        super.resendState();
        // Read before applyProgressImages, which clears playing. The saved value restores it
        // below.
        boolean playing = this.playing;
        int size = progressImages.size();
        if (size != 0) {
            Bitmap[] bitmaps = new Bitmap[size];
            int i = 0;
            for (i = 0; i < size; ++i) {
                bitmaps[i] = progressImages.get(i);
            }
            applyProgressImages(bitmaps, true);
        }

        // Forced, so the play state is sent even if unchanged, with forceUpdate set.
        if (playing) {
            applyState(true, true, true);
        } else {
            applyState(false, true, true);
        }
    }
}
