/*
 * One shared instance, created on the first request, is handed to the text views that hold
 * commentary links.
 */
package renbevia.bible.commentary;

import android.text.method.LinkMovementMethod;

/**
 * Lets a tap on a link in a commentary open it (LinkMovementMethod hands the link to ACTION_VIEW).
 */
public class CommentLinkMovement extends LinkMovementMethod {

    private static CommentLinkMovement instance;

    public static CommentLinkMovement getInstance() {
        // Created lazily: every later call returns the same object.
        if (instance == null) {
            instance = new CommentLinkMovement();
        }
        return instance;
    }
}
