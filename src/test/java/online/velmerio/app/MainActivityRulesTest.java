/*
 * Two checks driven through the generator screen. The first checks which grades and subjects its
 * lists offer after given country, level and grade choices. The second checks that a document
 * type, chosen and then marked with the button next to it, is still selected after leaving and
 * reopening the generator.
 */
package online.velmerio.app;

import android.widget.Button;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The generator's filtering and defaults that the jobs rest on. */
public class MainActivityRulesTest extends AppScreen {
    @Test
    public void subjectsFallBackToLevelWideThenToAnyOfTheLevel() throws Exception {
        register();
        click("Generate");
        select("Education level", "Secondary school");
        // The list's toString form must match exactly, so an extra, missing or reordered entry
        // fails the check.
        assertEquals("[Grade 7, Elective group]", items("Grade").toString());
        select("Grade", "Elective group");
        assertEquals("[Physical education, Other subject]", items("Subject").toString());
        select("Country", "Russia");
        select("Education level", "Basic general");
        select("Grade", "6th grade");
        assertEquals("[History, Other subject]", items("Subject").toString());
    }

    @Test
    public void aDocumentTypeDefaultIsSavedByItsIdAndRestored() throws Exception {
        register();
        click("Generate");
        select("Document type", "Test paper");
        click(after("Document type", Button.class));
        back();
        click("Generate");
        assertEquals("Test paper", selected("Document type"));
        // After the round trip, the button next to the restored type must read ★.
        assertEquals("★", after("Document type", Button.class).getText().toString());
    }
}
