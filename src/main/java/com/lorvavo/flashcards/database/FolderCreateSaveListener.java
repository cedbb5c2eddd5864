/*
 * Binds a dialog button to onFolderCreateSave on one FlashcardsHelper instance. It passes the
 * view, parent id and share flag captured at construction along with dialog and which.
 */
package com.lorvavo.flashcards.database;

import android.content.DialogInterface;
import android.view.View;

/** Whether to start sharing and the parent folder's id are fixed at construction. */
@SuppressWarnings("Convert2Lambda")
final class FolderCreateSaveListener implements DialogInterface.OnClickListener {
   private final boolean isStartShare;
   /**
    * Copied as a primitive, so later changes to the caller's variable do not reach the click.
    */
   private final long parentId;
   private final FlashcardsHelper helper;
   private final View view;
   private final void invoke(DialogInterface dialog, int which) {
      helper.onFolderCreateSave(view, parentId, isStartShare, dialog, which);
   }

   public FolderCreateSaveListener(boolean isStartShare, long parentId, FlashcardsHelper helper, View view) {
      super();
      this.isStartShare = isStartShare;
      this.parentId = parentId;
      this.helper = helper;
      this.view = view;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.invoke(dialog, which);
   }
}
