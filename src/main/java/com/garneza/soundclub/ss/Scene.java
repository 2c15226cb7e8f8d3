/*
 * Plain data holder for a scene: its id, title, cover bitmap and list of sounds. Integer ids are
 * defined for eight default scenes.
 */
package com.garneza.soundclub.ss;

import android.graphics.Bitmap;

import java.util.List;

public class Scene {

    public static final int SCENE_SLEEP = 0;
    public static final int SCENE_STAYFOCUS = 1;
    public static final int SCENE_MEDITATION = 2;
    public static final int SCENE_LULLABY = 3;
    public static final int SCENE_RELASESTRESS = 4;
    public static final int SCENE_CALMDOWN = 5;
    public static final int SCENE_YOGA = 6;
    public static final int SCENE_STUDING = 7;
    /**
     * Equal to the number of scene ids above, which run from 0 to 7.
     */
    public static final int DEFAULT_SCENE_SIZE = 8;

    public int id;
    public String title;
    public Bitmap cover;
    public List<SoundModel> soundList;


    @Override
    public String toString() {
        // Reports the size of the sound list, or notes that the list is null.
        if(null != soundList){
            return id+" title:"+title+" soundsize:"+soundList.size();
        } else {
            return id+" title:"+title+" soundsize is null";
        }
    }
}
