package org.schabi.parakeetype.ime

import android.view.inputmethod.EditorInfo

/** What the Enter key does in the current field; [imeAction] is the editor action it performs. */
enum class EnterAction(val imeAction: Int) {
    ENTER_KEY(EditorInfo.IME_ACTION_NONE),
    NEWLINE(EditorInfo.IME_ACTION_NONE),
    GO(EditorInfo.IME_ACTION_GO),
    NEXT(EditorInfo.IME_ACTION_NEXT),
    SEARCH(EditorInfo.IME_ACTION_SEARCH),
    SEND(EditorInfo.IME_ACTION_SEND),
    DONE(EditorInfo.IME_ACTION_DONE),
}
