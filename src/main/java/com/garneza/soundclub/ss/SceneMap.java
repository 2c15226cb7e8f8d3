/*
 * Links one scene id to one sound id.
 */
package com.garneza.soundclub.ss;

public class SceneMap {
    public int sceneId;
    public String soundId;

    @Override
    public String toString() {
        return "sceneId:"+sceneId+" soundId:"+soundId;
    }
}
