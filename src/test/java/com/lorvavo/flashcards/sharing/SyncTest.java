package com.lorvavo.flashcards.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.lorvavo.flashcards.LogInActivity;
import com.lorvavo.flashcards.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends SharingTestBase {

    @Test
    public void logInByEmailAndTheLinkTheServerMails() throws Exception {
        start();
        click(activity.findViewById(R.id.btn_login));
        LogInActivity logIn = started(LogInActivity.class);
        ((EditText) logIn.findViewById(R.id.editTextEmail)).setText("not an e-mail");
        ((EditText) logIn.findViewById(R.id.editTextName)).setText("Ann");
        click(logIn.findViewById(R.id.buttonLogIn));
        assertEquals("\nPlease enter valid email\n", shadowOf(dialog()).getMessage().toString());

        logIn("ann@school.example", "Ann");
        long ann = helper().getLogInID();
        assertTrue(ann > 0);
        assertEquals("Ann", new com.lorvavo.flashcards.pojos.User(helper(), ann).getName());
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_login).getVisibility());
    }
}
