/*
 * Callback handing back the Scene produced by a request.
 */
package com.velnovex.interfaces;

import com.velnovex.models.Scene;

public interface SceneCompletionCallBack {
    public void onSceneCompletion(Scene responseScene);
}
