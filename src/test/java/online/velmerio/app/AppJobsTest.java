/*
 * Runs the app's user jobs end to end through its screens. These are registering and logging in,
 * choosing the language, menu navigation and the back stack, the profile, the document list,
 * opening and downloading documents, and the generator form's cascading choices and starred
 * defaults. Each test starts on the launched main screen from AppScreen, and most begin by
 * registering a new user with a unique email. The server's messages are checked through the latest
 * toast. Downloads are checked by fetching the URLs queued with the DownloadManager.
 */
package online.velmerio.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.widget.Button;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of the app, each through the app's own screens and the server stand-in. */
public class AppJobsTest extends AppScreen {
    /**
     * Home is recognised by the app title together with the menu button, which the login screen
     * lacks.
     */
    private boolean home() {
        return texts().contains("VelmeRio AI") && texts().contains("☰");
    }

    @Test
    public void startShowsLoginThenHomeOnceATokenIsStored() throws Exception {
        // With no stored token, the first screen is login, without the menu button.
        assertTrue(texts().contains("Log in"));
        assertFalse(texts().contains("☰"));
        register();
        // A fresh launch after registering goes straight to home, so the token must survive in
        // preferences.
        screen = Phone.launch().get();
        assertTrue(home());
    }

    @Test
    public void registerStoresTheTokenAndARefusalShowsTheServersMessage() throws Exception {
        String email = register();
        assertTrue(home());
        // Registration stores a non-empty token in the session preferences.
        assertFalse(screen.getSharedPreferences("session", Context.MODE_PRIVATE).getString("token", "").isEmpty());
        // Registering again with the same email must show the server's refusal as a toast.
        click("Log out");
        click("Register");
        type("Name", "Other");
        type("Email", email);
        type("Password", "x");
        click("Register");
        assertEquals("This email is already registered.", toast());
    }

    @Test
    public void logInOpensHomeAndAWrongPasswordShowsTheServersMessage() throws Exception {
        String email = register();
        click("Log out");
        // A wrong password shows the server's message and stays on the login form, so the password
        // can be retyped there.
        type("Email", email);
        type("Password", "wrong");
        click("Log in");
        assertEquals("Wrong email or password.", toast());
        type("Password", "secret1");
        click("Log in");
        assertTrue(home());
    }

    @Test
    public void languageIsAppliedOnTheAuthScreenAndInSettings() throws Exception {
        // The language can be switched before logging in, and the auth screen then shows the
        // Russian labels.
        select("Language", "ru");
        click("Apply language");
        assertTrue(texts().contains("Войти"));
        // Registers through the Russian labels, because the English ones are no longer shown.
        register("Регистрация", "Имя", "Эл. почта", "Пароль");
        click("Настройки");
        // Saving Armenian in settings retitles the settings screen at once.
        select("Язык приложения", "hy");
        click("Сохранить");
        assertTrue(texts().contains("Կարգավորումներ"));
    }

    private void register(String registerLabel, String name, String email, String password) throws Exception {
        click(registerLabel);
        type(name, "Анна");
        // nanoTime makes the email unique, so this registration does not collide with earlier
        // users.
        type(email, "ru" + System.nanoTime() + "@school.example");
        type(password, "secret1");
        click(registerLabel);
    }

    @Test
    public void navigationFollowsTheMenuAndTheBackStack() throws Exception {
        register();
        click("Documents");
        click("☰");
        click("Profile");
        assertTrue(texts().contains("My teaching profile"));
        click("☰");
        // With the menu open, back closes the menu first and leaves the profile shown.
        back();
        assertTrue(texts().contains("My teaching profile"));
        // Each further back pops one screen: profile, then documents, back to home.
        back();
        assertTrue(texts().contains("No documents yet"));
        back();
        assertTrue(home());
        // Back on home neither leaves home nor finishes the activity.
        back();
        assertTrue(home());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void logoutClearsTheSessionButKeepsTheLanguage() throws Exception {
        register();
        click("Settings");
        select("App language", "ru");
        click("Save");
        click("☰");
        // After Russian is saved, the logout entry is found by its Russian label.
        click("Выйти");
        assertTrue(texts().contains("Войти"));
        // Logout empties the token but keeps Russian selected on the login screen.
        assertEquals("", screen.getSharedPreferences("session", Context.MODE_PRIVATE).getString("token", ""));
        assertEquals("ru", selected("Язык"));
    }

    @Test
    public void profileIsLoadedEditedAndSaved() throws Exception {
        String email = register();
        click("Profile");
        // The profile form is filled from the account that register created.
        assertEquals(email, field("Email").getText().toString());
        assertEquals("Anna Teacher", field("Name").getText().toString());
        type("Name", "Anna Smith");
        type("School name", "School No. 5");
        click("Save profile");
        assertEquals("Profile saved", toast());
        // Leaving and reopening the profile must reload the saved values.
        click("Back");
        click("Profile");
        assertEquals("Anna Smith", field("Name").getText().toString());
        assertEquals("School No. 5", field("School name").getText().toString());
    }

    @Test
    public void documentsListShowsAnEmptyLineThenRowsWithTheirActions() throws Exception {
        register();
        click("Documents");
        assertTrue(texts().contains("No documents yet"));
        generate("Fractions");
        back();
        assertFalse(texts().contains("No documents yet"));
        // The row's text is the view just before its Open button, with the title on its first line
        // and the type and language on its second.
        assertTrue(texts().get(texts().indexOf("Open") - 1).startsWith("Lesson plan: Fractions\nLesson plan · en\n20"));
        // view throws when no DOCX or HTML action is shown, so these calls check that the row
        // offers both.
        view("DOCX");
        view("HTML");
    }

    /** Generates a lesson plan for Armenia's first grade from the generator form. */
    private void generate(String topic) throws Exception {
        // Only the topic is set; every other choice keeps its default.
        click("☰");
        click("Generate");
        type("Topic", topic);
        // This Generate is the submit button of the generator screen that was just opened.
        click("Generate");
    }

    @Test
    public void openingADocumentShowsItsTitleAndPlainText() throws Exception {
        register();
        generate("Fractions & decimals");
        back();
        click("Documents");
        click("Open");
        // Tags are dropped from the content, so the heading and the first paragraph run together
        // with no separator, and the ampersand is kept as typed.
        assertTrue(texts().contains("Lesson plan: Fractions & decimals\n\nLesson plan: Fractions & decimalsArmenian language, Grade 1\n\nFractions & decimals\n\n"));
    }

    @Test
    public void downloadsFetchTheDocumentAsDocxAndHtml() throws Exception {
        register();
        generate("Fractions");
        back();
        click("Documents");
        // Both download buttons queue a request, and the toast is checked after the second.
        click("DOCX");
        click("HTML");
        assertEquals("Download started", toast());
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The title "Lesson plan: Fractions" gives the file name Lesson_plan_Fractions.docx.
        assertEquals("Lesson_plan_Fractions.docx", shadowOf(shadowOf(manager).getRequest(0)).getTitle().toString());
        Uri docx = shadowOf(shadowOf(manager).getRequest(0)).getUri();
        Uri html = shadowOf(shadowOf(manager).getRequest(1)).getUri();
        // A DOCX file is a ZIP archive, so the fetched bytes start with P and K.
        try (InputStream in = new URL(docx.toString()).openStream()) {
            byte[] zip = in.readAllBytes();
            assertEquals('P', zip[0]);
            assertEquals('K', zip[1]);
        }
        try (InputStream in = new URL(html.toString()).openStream()) {
            // The HTML download holds the document's heading.
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>Lesson plan: Fractions</h1>"));
        }
    }

    @Test
    public void generatorCascadesFromCountryToSubjectsAndRelabelsTypes() throws Exception {
        register();
        click("Generate");
        assertEquals("[Armenia, Russia]", items("Country").toString());
        assertEquals("[Lesson plan, Annual thematic plan, Test paper]", items("Document type").toString());
        assertEquals("[Grade 1, Grade 2, Elective group]", items("Grade").toString());
        assertEquals("[Armenian language, Other subject]", items("Subject").toString());
        // Choosing Grade 2 swaps the subject list.
        select("Grade", "Grade 2");
        assertEquals("[Mathematics, Physical education, Other subject]", items("Subject").toString());
        // Choosing Russia adds an education level spinner, and the chosen level decides the grades
        // and the subjects.
        select("Country", "Russia");
        assertEquals("[Primary general, Basic general]", items("Education level").toString());
        select("Education level", "Basic general");
        assertEquals("[5th grade, 6th grade]", items("Grade").toString());
        assertEquals("[History, Other subject]", items("Subject").toString());
        select("Language", "ru");
        // The Language spinner relabels the document types and keeps the same three entries.
        assertEquals("[План урока, Годовой тематический план, Контрольная работа]", items("Document type").toString());
    }

    @Test
    public void customSubjectNeedsTwoCharactersAndIsThenSelected() throws Exception {
        register();
        click("Generate");
        select("Subject", "Other subject");
        // A one-letter custom subject is refused with a toast.
        type("Custom subject", "R");
        click("Add subject");
        assertEquals("Enter a subject name of at least 2 characters", toast());
        type("Custom subject", "Robotics");
        click("Add subject");
        assertEquals("Subject added", toast());
        // An accepted custom subject becomes the selected subject.
        assertEquals("Robotics", selected("Subject"));
    }

    @Test
    public void generatingShowsTheDocumentAndListsItInDocuments() throws Exception {
        register();
        generate("Fractions");
        assertTrue(texts().contains("Lesson plan: Fractions\n\n<h1>Lesson plan: Fractions</h1><p>Armenian language, Grade 1</p><p>Fractions</p>"));
        back();
        click("Documents");
        view("Open");
    }

    @Test
    public void aStarredDefaultIsSelectedWhenTheGeneratorOpensAgain() throws Exception {
        register();
        click("Generate");
        select("Country", "Russia");
        // The star is the first Button after the Country label.
        Button star = after("Country", Button.class);
        assertEquals("☆", star.getText().toString());
        click(star);
        assertEquals("★", star.getText().toString());
        // Leaving and reopening the generator restores the starred country and shows its star
        // filled.
        back();
        click("Generate");
        assertEquals("Russia", selected("Country"));
        assertEquals("★", after("Country", Button.class).getText().toString());
    }
}
