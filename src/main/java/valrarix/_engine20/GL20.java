package valrarix._engine20;

import android.opengl.GLES20;

/** The GL ES 2.0 entry every renderer call goes through; GLES20's statics are reached through it. */
public class GL20 extends GLES20 {
}
