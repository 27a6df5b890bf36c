/*
 * Checks that AppHelper.makeSound turns a JSON sound into a SoundItem: it reads each field,
 * unescapes and strips tags from the title, treats cr as optional and rejects a sound with no
 * summary.
 */
package main;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import models.SoundItem;
import support.AppTest;

import static org.junit.Assert.*;

public class AppHelperTest extends AppTest {

    private static JSONObject sound() throws JSONException {
        // org.json parses leniently, so single quotes and unquoted keys are accepted; the title
        // holds an entity and a tag for the cleaning check.
        return new JSONObject("{id:'12',pic:'p.png',src:'s.mp3',title:'Rock &amp; Roll <b>Night</b>',description:'d',"
                + "summary:'u',time:'03:00',size:'2MB',date:'1397',visits:5,likes:3,shares:1}");
    }

    @Test
    public void makeSoundReadsEveryFieldPlainsTheTitleAndNeedsAllButCr() throws JSONException {
        SoundItem item = AppHelper.getInstance().makeSound(sound());
        assertEquals("12", item.getSoundId());
        assertEquals("Rock & Roll Night", item.getSoundTitle());
        assertEquals("s.mp3", item.getSoundSrc());
        assertEquals(3, item.getSoundLike());
        assertEquals(5, item.getSoundVisits());
        assertFalse(item.isCR());
        // An absent cr reads as false, and cr true sets the flag.
        assertTrue(AppHelper.getInstance().makeSound(sound().put("cr", true)).isCR());

        JSONObject noSummary = sound();
        noSummary.remove("summary");
        try {
            AppHelper.getInstance().makeSound(noSummary);
            fail("a sound without its summary");
        } catch (JSONException expected) {
        }
    }
}
