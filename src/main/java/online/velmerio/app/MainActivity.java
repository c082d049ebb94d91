/*
 * Builds and drives every screen of the VelmeRio client in code: login and registration, home,
 * settings, the teaching profile, the document list and viewer, and the document generator. Each
 * screen method discards the old view tree through base(), records its key in currentScreen, and
 * starts server calls through runAsync, which runs them on a worker thread and posts results back
 * with runOnUiThread. The token and app language kept in the "session" preferences decide whether
 * the user sees the auth screens or the home screen with a side menu. In the generator, country,
 * level, grade and subject spinners feed one another through shared item lists, and server-stored
 * defaults are marked with star buttons.
 */
package online.velmerio.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * prefs is the private "session" store that holds the token and the app language; root is the
     * vertical content column that base() rebuilds for every screen, and every helper that adds a
     * view appends to it.
     */
    private SharedPreferences prefs; private ApiClient api; private LinearLayout root; private FrameLayout appFrame; private LinearLayout menuPanel;
    /**
     * Holds "login", "register", "home", "generate", "documents", "profile", "settings" or
     * "document:<id>"; showScreen turns the same keys back into screens.
     */
    private String currentScreen = "";
    /**
     * Screen keys in visit order; onBackPressed pops the last one and reopens it through
     * showScreen, which pushes nothing, so going back never grows the stack.
     */
    private final List<String> backStack = new ArrayList<>();
    /**
     * allGrades and allSubjects hold everything for the chosen country, while grades and subjects
     * are the filtered lists shown in the spinners; countries and types come from the bootstrap
     * call.
     */
    private final List<Item> countries=new ArrayList<>(), levels=new ArrayList<>(), allGrades=new ArrayList<>(), allSubjects=new ArrayList<>(), grades=new ArrayList<>(), subjects=new ArrayList<>(), types=new ArrayList<>();
    /**
     * favoriteButtons maps a preference key such as "grade_id" to its star button;
     * generatorPreferences is the last defaults object the server returned and is never null after
     * loading.
     */
    private final Map<String, Button> favoriteButtons = new HashMap<>(); private JSONObject generatorPreferences = new JSONObject();
    /**
     * Applies the stored language, or the device language, before any view is built so that every
     * getString call resolves in that language. With no stored token the login form opens;
     * otherwise the home screen opens.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);prefs=getSharedPreferences("session",MODE_PRIVATE);applyAppLanguage(prefs.getString("app_language", currentDeviceLanguage()));api=new ApiClient(prefs.getString("token",""));if(prefs.getString("token","").isEmpty())showAuth(false);else showHome();}
    /**
     * Rebuilds the whole window. When a token is stored, a 76dp top bar holds the ☰ button, the
     * scroll view is pushed down by the same 76dp so it starts below the bar, and a hidden 290dp
     * white menu panel is laid over the start edge. Without a token, only the full-size scroll
     * view is added.
     */
    private void base(){appFrame=new FrameLayout(this);appFrame.setBackgroundColor(Color.rgb(246,248,252));ScrollView s=new ScrollView(this);root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(32,28,32,36);root.setBackgroundColor(Color.rgb(246,248,252));s.addView(root);if(!prefs.getString("token","").isEmpty()){FrameLayout bar=new FrameLayout(this);bar.setBackgroundColor(Color.rgb(246,248,252));bar.setElevation(dp(6));FrameLayout.LayoutParams barP=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(76));barP.gravity=Gravity.TOP;appFrame.addView(bar,barP);Button menu=new Button(this);menu.setText("☰");menu.setTextSize(24f);menu.setAllCaps(false);menu.setContentDescription(getString(R.string.menu));FrameLayout.LayoutParams menuP=new FrameLayout.LayoutParams(dp(58),dp(52));menuP.gravity=Gravity.START|Gravity.CENTER_VERTICAL;menuP.setMargins(18,0,0,0);bar.addView(menu,menuP);menu.setOnClickListener(v->toggleMenu());FrameLayout.LayoutParams sp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);sp.topMargin=dp(76);appFrame.addView(s,sp);menuPanel=new LinearLayout(this);menuPanel.setOrientation(LinearLayout.VERTICAL);menuPanel.setPadding(18,88,18,18);menuPanel.setBackgroundColor(Color.WHITE);buildMenu();menuPanel.setElevation(dp(12));menuPanel.setVisibility(View.GONE);FrameLayout.LayoutParams mp=new FrameLayout.LayoutParams(dp(290),ViewGroup.LayoutParams.MATCH_PARENT);mp.gravity=Gravity.START|Gravity.TOP;appFrame.addView(menuPanel,mp);}else appFrame.addView(s,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));setContentView(appFrame);}

    /**
     * Converts dp to pixels by the screen density and truncates; at density 2.75, dp(76) gives
     * 209.
     */
    private int dp(int value){return (int)(value*getResources().getDisplayMetrics().density);}
    /**
     * Builds the side menu in a fixed order: dashboard, generate, documents, profile, settings,
     * then logout, which clears the session instead of navigating.
     */
    private void buildMenu(){menuButton(getString(R.string.dashboard),"home");menuButton(getString(R.string.generate),"generate");menuButton(getString(R.string.documents),"documents");menuButton(getString(R.string.profile),"profile");menuButton(getString(R.string.settings),"settings");Button logout=new Button(this);logout.setText(getString(R.string.logout));logout.setOnClickListener(v->logout());menuPanel.addView(logout);}
    /**
     * Goes through navigateTo, so a screen opened from the menu is recorded on the back stack.
     */
    private void menuButton(String label,String screen){Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setOnClickListener(v->navigateTo(screen));menuPanel.addView(b);}
    /**
     * menuPanel is null when base() has not yet built a logged-in layout; the null check makes the
     * button a no-op in that case.
     */
    private void toggleMenu(){if(menuPanel==null)return;menuPanel.setVisibility(menuPanel.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);}
    /**
     * Pushes the current screen only when one is set and differs from the target. Going from
     * "home" to "generate" pushes "home", while reopening "generate" from itself pushes nothing.
     */
    private void navigateTo(String screen){if(!currentScreen.isEmpty()&&!currentScreen.equals(screen))backStack.add(currentScreen);showScreen(screen);}
    /**
     * "document:42" is parsed into id 42 and opens that document; a key that matches no case falls
     * back to the home screen.
     */
    private void showScreen(String screen){if(screen.startsWith("document:")){loadDocument(Integer.parseInt(screen.substring("document:".length())),false);return;}switch(screen){case"home":showHome();break;case"generate":loadGenerator();break;case"documents":loadDocuments();break;case"profile":loadProfile();break;case"settings":showSettings();break;default:showHome();}}
    /**
     * Back is handled in priority order: close an open menu, pop the back stack, return a
     * logged-in user to home, and only then send the task to the background instead of finishing
     * the activity.
     */
    @Override public void onBackPressed(){if(menuPanel!=null&&menuPanel.getVisibility()==View.VISIBLE){menuPanel.setVisibility(View.GONE);return;}if(!backStack.isEmpty()){String previous=backStack.remove(backStack.size()-1);showScreen(previous);return;}if(!"home".equals(currentScreen)&&!prefs.getString("token","").isEmpty()){showHome();return;}moveTaskToBack(true);}
    /**
     * Wipes every stored preference except the app language, which is read first and written back,
     * so the next login form keeps the same language. The token, history, menu and current screen are
     * reset before the login form is shown.
     */
    private void logout(){String language=prefs.getString("app_language",currentDeviceLanguage());prefs.edit().clear().putString("app_language",language).apply();applyAppLanguage(language);api.setToken("");backStack.clear();menuPanel=null;currentScreen="";showAuth(false);}
    /**
     * The logo size is 180 raw pixels, not dp.
     */
    private void appLogo(){ImageView logo=new ImageView(this);logo.setImageResource(R.drawable.velmerio_logo);logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);root.addView(logo,new LinearLayout.LayoutParams(180,180));}
    private TextView title(String t){TextView v=new TextView(this);v.setText(t);v.setTextSize(26);v.setTextColor(Color.rgb(23,32,51));v.setPadding(0,0,0,20);root.addView(v);return v;}
    /**
     * The field is multi-line only when the hint is the requirements string; a password field
     * masks its input.
     */
    private EditText input(String hint,boolean pass){EditText e=new EditText(this);e.setHint(hint);e.setSingleLine(!hint.equals(getString(R.string.requirements)));if(pass)e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);root.addView(e);return e;}
    /**
     * A null value is shown as an empty field.
     */
    private EditText inputWithValue(String hint,String value,boolean pass){EditText e=input(hint,pass);e.setText(value==null?"":value);return e;}
    private Button button(String t){Button b=new Button(this);b.setText(t);b.setAllCaps(false);root.addView(b);return b;}
    /**
     * Builds the login or registration form, adding a name field only for registration. Applying a
     * language saves it and rebuilds the same form so the labels change. On submit, the body goes
     * to the register or login endpoint. A reply without success becomes an exception whose
     * message runAsync shows as a toast. On success the token and chosen language are stored, the
     * API client takes the token, and home opens on the UI thread.
     */
    private void showAuth(boolean register){currentScreen=register?"register":"login";base();appLogo();title(getString(register?R.string.register:R.string.login));EditText name=register?input(getString(R.string.name),false):null,email=input(getString(R.string.email),false),pass=input(getString(R.string.password),true);Spinner lang=new Spinner(this);label(getString(R.string.language));lang.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,languageCodes()));root.addView(lang);selectLanguageCode(lang,prefs.getString("app_language",currentDeviceLanguage()));Button applyLanguage=button(getString(R.string.apply_language));applyLanguage.setOnClickListener(v->{saveAppLanguage(lang.getSelectedItem().toString());showAuth(register);});Button go=button(getString(register?R.string.register:R.string.login));Button other=button(getString(register?R.string.login:R.string.register));other.setOnClickListener(v->showAuth(!register));go.setOnClickListener(v->runAsync(()->{JSONObject body=new JSONObject();if(register){body.put("name",name.getText().toString());body.put("language",lang.getSelectedItem().toString());}body.put("email",email.getText().toString());body.put("password",pass.getText().toString());body.put("device_name","Android");JSONObject res=api.post(register?"/register.php":"/login.php",body);if(!res.optBoolean("success"))throw new Exception(res.optString("message"));String token=res.getString("token");prefs.edit().putString("token",token).putString("app_language",lang.getSelectedItem().toString()).apply();applyAppLanguage(lang.getSelectedItem().toString());api.setToken(token);runOnUiThread(this::showHome);}));}
    /**
     * The home buttons use navigateTo, so back from any of these screens returns here.
     */
    private void showHome(){currentScreen="home";base();appLogo();title("VelmeRio AI");Button g=button(getString(R.string.generate));Button d=button(getString(R.string.documents));Button p=button(getString(R.string.profile));Button settings=button(getString(R.string.settings));Button logout=button(getString(R.string.logout));g.setOnClickListener(v->navigateTo("generate"));d.setOnClickListener(v->navigateTo("documents"));p.setOnClickListener(v->navigateTo("profile"));settings.setOnClickListener(v->navigateTo("settings"));logout.setOnClickListener(v->logout());}
    /**
     * After saving, the screen is rebuilt because the already built labels keep the old language;
     * applyAppLanguage only affects later getString calls.
     */
    private void showSettings(){currentScreen="settings";base();title(getString(R.string.settings));label(getString(R.string.app_language));Spinner lang=new Spinner(this);lang.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,languageCodes()));selectLanguageCode(lang,prefs.getString("app_language",currentDeviceLanguage()));root.addView(lang);Button save=button(getString(R.string.save));Button back=button(getString(R.string.back));save.setOnClickListener(v->{saveAppLanguage(lang.getSelectedItem().toString());Toast.makeText(this,getString(R.string.language_saved),Toast.LENGTH_SHORT).show();showSettings();});back.setOnClickListener(v->onBackPressed());}
    /**
     * Shows a loading line, then fetches the profile. The "user" object is required, and its
     * absence throws into the error toast. A missing "profile" object is replaced by an empty one,
     * so every field starts blank.
     */
    private void loadProfile(){currentScreen="profile";base();title(getString(R.string.my_teaching_profile));TextView state=new TextView(this);state.setText(getString(R.string.loading));state.setPadding(0,12,0,12);root.addView(state);runAsync(()->{JSONObject res=api.get("/profile.php");JSONObject user=res.getJSONObject("user");JSONObject profile=res.optJSONObject("profile");if(profile==null)profile=new JSONObject();JSONObject finalProfile=profile;runOnUiThread(()->renderProfileForm(user,finalProfile,state));});}
    /**
     * Prefills every field from the user and profile objects. Email is shown but disabled and is
     * not sent back. On save, preferred_language is the current app language rather than a form
     * field, and the server's message is raised as an error when it reports no success.
     */
    private void renderProfileForm(JSONObject user,JSONObject p,TextView state){state.setText("");label(getString(R.string.personal_information));EditText name=inputWithValue(getString(R.string.name),user.optString("name"),false);EditText email=inputWithValue(getString(R.string.email),user.optString("email"),false);email.setEnabled(false);EditText phone=inputWithValue(getString(R.string.phone),p.optString("phone"),false);EditText city=inputWithValue(getString(R.string.city_or_region),p.optString("city_or_region"),false);label(getString(R.string.school_information));EditText school=inputWithValue(getString(R.string.school_name),p.optString("school_name"),false);EditText schoolCode=inputWithValue(getString(R.string.school_number_or_code),p.optString("school_number_or_code"),false);EditText address=inputWithValue(getString(R.string.school_address),p.optString("school_address"),false);EditText director=inputWithValue(getString(R.string.director_name),p.optString("school_director_name"),false);EditText deputy=inputWithValue(getString(R.string.deputy_director),p.optString("deputy_director_name"),false);EditText department=inputWithValue(getString(R.string.department),p.optString("department_name"),false);EditText year=inputWithValue(getString(R.string.academic_year),p.optString("academic_year"),false);label(getString(R.string.teacher_information));EditText teacher=inputWithValue(getString(R.string.teacher_full_name),p.optString("teacher_full_name"),false);EditText position=inputWithValue(getString(R.string.position),p.optString("teacher_position"),false);EditText qualification=inputWithValue(getString(R.string.qualification_category),p.optString("teacher_qualification_category"),false);EditText experience=inputWithValue(getString(R.string.experience_years),p.optString("teacher_experience_years"),false);EditText classTeacher=inputWithValue(getString(R.string.class_teacher_of),p.optString("class_teacher_of"),false);EditText signature=inputWithValue(getString(R.string.signature_name),p.optString("signature_name"),false);EditText subjectsText=inputWithValue(getString(R.string.subjects_taught),p.optString("teacher_subjects"),false);Button save=button(getString(R.string.save_profile));Button back=button(getString(R.string.back));save.setOnClickListener(v->runAsync(()->{JSONObject body=new JSONObject();body.put("name",name.getText().toString());body.put("preferred_language",prefs.getString("app_language",currentDeviceLanguage()));body.put("phone",phone.getText().toString());body.put("city_or_region",city.getText().toString());body.put("school_name",school.getText().toString());body.put("school_number_or_code",schoolCode.getText().toString());body.put("school_address",address.getText().toString());body.put("school_director_name",director.getText().toString());body.put("deputy_director_name",deputy.getText().toString());body.put("department_name",department.getText().toString());body.put("academic_year",year.getText().toString());body.put("teacher_full_name",teacher.getText().toString());body.put("teacher_position",position.getText().toString());body.put("teacher_qualification_category",qualification.getText().toString());body.put("teacher_experience_years",experience.getText().toString());body.put("class_teacher_of",classTeacher.getText().toString());body.put("signature_name",signature.getText().toString());body.put("teacher_subjects",subjectsText.getText().toString());JSONObject res=api.post("/profile.php",body);if(!res.optBoolean("success"))throw new Exception(res.optString("message"));runOnUiThread(()->Toast.makeText(this,getString(R.string.profile_saved),Toast.LENGTH_SHORT).show());}));back.setOnClickListener(v->onBackPressed());}
    /**
     * Lists the user's documents, showing a "no documents" line for an empty array. Rows are
     * appended to root on the UI thread after the loading text is cleared.
     */
    private void loadDocuments(){currentScreen="documents";base();title(getString(R.string.documents));TextView status=new TextView(this);status.setText(getString(R.string.loading));status.setPadding(0,12,0,12);root.addView(status);runAsync(()->{JSONArray data=api.get("/documents.php").getJSONArray("documents");runOnUiThread(()->{status.setText("");if(data.length()==0){TextView empty=new TextView(this);empty.setText(getString(R.string.no_documents));empty.setTextSize(16);empty.setPadding(0,20,0,20);root.addView(empty);}for(int i=0;i<data.length();i++){addDocumentRow(data.optJSONObject(i));}});});}
    /**
     * The type label is read from "name_" plus the app language, for example "name_ru", falling
     * back to "name_en" and then to an empty string. Open, DOCX and HTML share the row width in
     * equal thirds through weight 1.
     */
    private void addDocumentRow(JSONObject d){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.VERTICAL);row.setPadding(20,20,20,20);row.setBackgroundColor(Color.WHITE);TextView line=new TextView(this);String typeLabel=d.optString("name_"+prefs.getString("app_language","en"),d.optString("name_en"));line.setText(d.optString("title")+"\n"+typeLabel+" · "+d.optString("language")+"\n"+d.optString("created_at"));line.setTextSize(16);line.setTextColor(Color.rgb(23,32,51));row.addView(line);LinearLayout actions=new LinearLayout(this);actions.setOrientation(LinearLayout.HORIZONTAL);Button open=new Button(this);open.setText(getString(R.string.open));open.setAllCaps(false);int id=d.optInt("id");open.setOnClickListener(v->navigateToDocument(id));actions.addView(open,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));Button docxButton=new Button(this);docxButton.setText("DOCX");docxButton.setAllCaps(false);docxButton.setOnClickListener(v->downloadDocument(id,"docx",d.optString("title")));actions.addView(docxButton,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));Button htmlButton=new Button(this);htmlButton.setText("HTML");htmlButton.setAllCaps(false);htmlButton.setOnClickListener(v->downloadDocument(id,"html",d.optString("title")));actions.addView(htmlButton,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));row.addView(actions);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.setMargins(0,0,0,18);root.addView(row,p);}
    /**
     * Pushes the current screen unless this same document is already open, then loads it.
     */
    private void navigateToDocument(int id){if(!currentScreen.equals("document:"+id))backStack.add(currentScreen);loadDocument(id,false);}
    /**
     * Fetches one document and shows its title and plain-text content. The download and back
     * buttons are added only after the content arrives, so a failed fetch leaves just the loading
     * text and an error toast.
     */
    private void loadDocument(int id,boolean addToHistory){currentScreen="document:"+id;base();title(getString(R.string.document));TextView content=new TextView(this);content.setText(getString(R.string.loading));content.setTextSize(16);content.setPadding(0,20,0,20);root.addView(content);runAsync(()->{JSONObject d=api.get("/document.php?id="+id).getJSONObject("document");runOnUiThread(()->{content.setText(d.optString("title")+"\n\n"+htmlToPlain(d.optString("content")));Button html=button("HTML");html.setOnClickListener(v->downloadDocument(id,"html",d.optString("title")));Button docx=button("DOCX");docx.setOnClickListener(v->downloadDocument(id,"docx",d.optString("title")));Button secondHtml=button("HTML");secondHtml.setOnClickListener(v->downloadDocument(id,"html",d.optString("title")));Button back=button(getString(R.string.back));back.setOnClickListener(v->onBackPressed());});});}
    /**
     * Line breaks are turned into newlines before the generic tag strip, which would otherwise
     * drop them. For example, "<p>A &amp; B</p>" becomes "A & B\n\n".
     */
    private String htmlToPlain(String html){return html.replaceAll("(?i)<br\\s*/?>","\n").replaceAll("(?i)</p>","\n\n").replaceAll("<[^>]+>","").replace("&nbsp;"," ").replace("&amp;","&").replace("&lt;","<").replace("&gt;",">");}
    /**
     * Builds a file name from the title, or a fixed name when the title is blank, replacing each
     * run of characters other than letters, digits, dot, underscore and hyphen with one
     * underscore: "Test 1/2: Math" becomes "Test_1_2_Math". The system DownloadManager saves it to
     * the public Downloads folder and shows a notification on completion. Any failure, such as a
     * bad URL, becomes a long toast.
     */
    private void downloadDocument(int id,String format,String titleText){try{String safe=(titleText==null||titleText.trim().isEmpty()?"VelmeRioAI-document":titleText).replaceAll("[^\\p{L}\\p{N}._-]+","_");String extension="docx".equals(format)?"docx":("pdf".equals(format)?"pdf":"html");DownloadManager.Request request=new DownloadManager.Request(Uri.parse(api.downloadUrl("/download_document.php?id="+id+"&format="+format)));request.setTitle(safe+"."+extension);if("docx".equals(format))request.setMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");else request.setMimeType("text/html");request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,safe+"."+extension);DownloadManager manager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);if(manager!=null)manager.enqueue(request);Toast.makeText(this,getString(R.string.download_started),Toast.LENGTH_SHORT).show();}catch(Exception ex){Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();}}
    /**
     * Lays out the generator form with empty spinners backed by the shared lists, then wires a
     * cascade: a country change reloads country data, a level change refilters grades and
     * subjects, a grade change refilters subjects, and a language change relabels the document
     * types. Choosing the subject with id 0 reveals the custom subject field and its add button.
     */
    private void loadGenerator(){currentScreen="generate";base();title(getString(R.string.generate));favoriteButtons.clear();Spinner country=labeledFavoriteSpinner(getString(R.string.country),countries,"country_id");Spinner level=labeledFavoriteSpinner(getString(R.string.education_level),levels,"education_level_id");Spinner grade=labeledFavoriteSpinner(getString(R.string.grade),grades,"grade_id");Spinner subject=labeledFavoriteSpinner(getString(R.string.subject),subjects,"subject_id");EditText customSubject=input(getString(R.string.custom_subject),false);customSubject.setVisibility(View.GONE);Button addSubject=button(getString(R.string.add_subject));addSubject.setVisibility(View.GONE);Spinner type=labeledFavoriteSpinner(getString(R.string.document_type),types,"document_type_id");Spinner language=new Spinner(this);language.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,languageCodes()));label(getString(R.string.language));addFavoriteRow(language,"document_language");EditText topic=input(getString(R.string.topic),false),req=input(getString(R.string.requirements),false);TextView out=new TextView(this);out.setTextSize(16);out.setPadding(0,20,0,20);Button go=button(getString(R.string.generate));root.addView(out);country.setOnItemSelectedListener(new SimpleSelect(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){loadCountryData(country,level,grade,subject);updateFavoriteButtons(country,level,grade,subject,type,language);}});level.setOnItemSelectedListener(new SimpleSelect(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){filterGradesAndSubjects(level,grade,subject);updateFavoriteButtons(country,level,grade,subject,type,language);}});grade.setOnItemSelectedListener(new SimpleSelect(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){filterSubjects(level,grade,subject);updateFavoriteButtons(country,level,grade,subject,type,language);}});subject.setOnItemSelectedListener(new SimpleSelect(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){Item s=selectedOrNull(subject);boolean other=s!=null&&s.id==0;customSubject.setVisibility(other?View.VISIBLE:View.GONE);addSubject.setVisibility(other?View.VISIBLE:View.GONE);updateFavoriteButtons(country,level,grade,subject,type,language);}});language.setOnItemSelectedListener(new SimpleSelect(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){refresh(type,types,language.getSelectedItem().toString());updateFavoriteButtons(country,level,grade,subject,type,language);}});type.setOnItemSelectedListener(new SimpleSelect(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){updateFavoriteButtons(country,level,grade,subject,type,language);}});
        // Requires a trimmed custom name of at least two characters. The subject created by the
        // server is appended to allSubjects, the subject list is refiltered, and the new entry is
        // selected by matching its id.
        addSubject.setOnClickListener(v->runAsync(()->{String name=customSubject.getText().toString().trim();if(name.length()<2)throw new Exception(getString(R.string.subject_required));JSONObject body=new JSONObject();body.put("country_id",selected(country).id);body.put("education_level_id",selected(level).id);body.put("grade_id",selected(grade).id);body.put("custom_subject_name",name);JSONObject res=api.post("/add_subject.php",body);if(!res.optBoolean("success"))throw new Exception(res.optString("message"));JSONObject s=res.getJSONObject("subject");Item created=new Item(s.optInt("id"),s.optString("name"),s.optInt("education_level_id"),s.optInt("grade_id"));allSubjects.add(created);runOnUiThread(()->{filterSubjects(level,grade,subject);for(int i=0;i<subjects.size();i++){if(subjects.get(i).id==created.id){subject.setSelection(i);break;}}customSubject.setText("");Toast.makeText(this,getString(R.string.subject_added),Toast.LENGTH_SHORT).show();});}));
        // Sends the whole selection, including the custom subject text even when that field is
        // hidden, and shows the returned title and raw content under the form.
        go.setOnClickListener(v->runAsync(()->{JSONObject body=new JSONObject();body.put("country_id",selected(country).id);body.put("education_level_id",selected(level).id);body.put("grade_id",selected(grade).id);body.put("subject_id",selected(subject).id);body.put("custom_subject_name",customSubject.getText().toString());body.put("document_type_id",selected(type).id);body.put("language",language.getSelectedItem().toString());body.put("topic",topic.getText().toString());body.put("additional_requirements",req.getText().toString());body.put("format","standard");JSONObject res=api.post("/generate.php",body);if(!res.optBoolean("success"))throw new Exception(res.optString("message"));runOnUiThread(()->out.setText(res.optString("title")+"\n\n"+res.optString("content")));}));
        // Loads the saved defaults before the bootstrap lists so that selectPreference can apply
        // them as soon as each spinner is filled. The country, type and language selections and
        // their stars are then set, and loadCountryData continues the chain into levels, grades
        // and subjects.
        runAsync(()->{generatorPreferences=api.get("/preferences.php").optJSONObject("preferences");if(generatorPreferences==null)generatorPreferences=new JSONObject();JSONObject boot=api.get("/bootstrap.php");JSONArray countryData=boot.getJSONArray("countries"),typeData=boot.getJSONArray("document_types");runOnUiThread(()->{countries.clear();types.clear();addItems(countries,countryData,"name");addTypeItems(types,typeData);refresh(country,countries);selectPreference(country,countries,"country_id");refresh(type,types,language.getSelectedItem().toString());selectPositionPreference(type,types,"document_type_id");selectLanguagePreference(language);updateFavoriteButtons(country,level,grade,subject,type,language);loadCountryData(country,level,grade,subject);});});}
    private Spinner spinner(List<Item> list){Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,list));root.addView(s);return s;}
    private Spinner labeledSpinner(String text,List<Item> list){label(text);return spinner(list);}
    /**
     * The spinner is placed in a row with a star button instead of being added to root directly.
     */
    private Spinner labeledFavoriteSpinner(String text,List<Item> list,String key){label(text);Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,list));addFavoriteRow(s,key);return s;}
    /**
     * The star saves the spinner's current value as the default for key. Its button is registered
     * under that key so that later selections can switch it between ☆ and ★.
     */
    private void addFavoriteRow(Spinner spinner,String key){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.addView(spinner,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));Button star=new Button(this);star.setText("☆");star.setTextSize(24);star.setContentDescription(getString(R.string.save_default));star.setOnClickListener(v->savePreference(key,spinner,star));row.addView(star,new LinearLayout.LayoutParams(120,ViewGroup.LayoutParams.WRAP_CONTENT));root.addView(row);favoriteButtons.put(key,star);}
    private TextView label(String t){TextView v=new TextView(this);v.setText(t);v.setTextSize(14);v.setTextColor(Color.rgb(80,88,105));v.setPadding(0,14,0,0);root.addView(v);return v;}
    /**
     * With no countries loaded there is no id to query, so nothing happens. Otherwise it replaces
     * the level, grade and subject lists for the selected country, selects the saved level, and
     * refilters the rest.
     */
    private void loadCountryData(Spinner country,Spinner level,Spinner grade,Spinner subject){if(countries.isEmpty())return;runAsync(()->{JSONObject data=api.get("/country_data.php?country_id="+selected(country).id);JSONArray levelData=data.getJSONArray("levels"),gradeData=data.getJSONArray("grades"),subjectData=data.getJSONArray("subjects");runOnUiThread(()->{levels.clear();allGrades.clear();allSubjects.clear();addItems(levels,levelData,"name");addItems(allGrades,gradeData,"name");addItems(allSubjects,subjectData,"name");refresh(level,levels);selectPreference(level,levels,"education_level_id");filterGradesAndSubjects(level,grade,subject);});});}
    /**
     * Keeps grades whose level matches the selected level, plus those with level 0, which appear
     * under every level. When nothing matches, all grades are shown rather than an empty spinner.
     */
    private void filterGradesAndSubjects(Spinner level,Spinner grade,Spinner subject){Item selected=selectedOrNull(level);if(selected==null)return;grades.clear();for(Item g:allGrades)if(g.educationLevelId==0||g.educationLevelId==selected.id)grades.add(g);if(grades.isEmpty())grades.addAll(allGrades);refresh(grade,grades);selectPreference(grade,grades,"grade_id");filterSubjects(level,grade,subject);}
    // Subjects of the selected grade first; otherwise level-wide subjects, then any of the level, then all.
    private void filterSubjects(Spinner level,Spinner grade,Spinner subject){Item selectedLevel=selectedOrNull(level),selectedGrade=selectedOrNull(grade);if(selectedLevel==null)return;subjects.clear();for(Item s:allSubjects)if(selectedGrade!=null&&s.gradeId==selectedGrade.id)subjects.add(s);if(!subjects.isEmpty()){subjects.add(new Item(0,getString(R.string.other_subject),selectedLevel.id,selectedGrade==null?0:selectedGrade.id));refresh(subject,subjects);selectPreference(subject,subjects,"subject_id");return;}for(Item s:allSubjects)if((s.educationLevelId==0||s.educationLevelId==selectedLevel.id)&&s.gradeId==0)subjects.add(s);if(subjects.isEmpty())for(Item s:allSubjects)if(s.educationLevelId==0||s.educationLevelId==selectedLevel.id)subjects.add(s);if(subjects.isEmpty())subjects.addAll(allSubjects);subjects.add(new Item(0,getString(R.string.other_subject),selectedLevel.id,selectedGrade==null?0:selectedGrade.id));refresh(subject,subjects);selectPreference(subject,subjects,"subject_id");}
    /**
     * An Item, or a document type shown by its label, is stored by its id and a language code by its text. Empty or "0" values are
     * ignored, so the id-0 "other subject" entry can never become a default. On success the
     * server's returned preferences replace the local copy and the star turns filled.
     */
    private void savePreference(String key,Spinner spinner,Button button){Object item=spinner.getSelectedItem();String value=item instanceof Item||"document_type_id".equals(key)?String.valueOf(selected(spinner).id):String.valueOf(item);if(value.isEmpty()||"0".equals(value))return;runAsync(()->{JSONObject body=new JSONObject();body.put("key",key);body.put("value",value);JSONObject res=api.post("/preferences.php",body);if(!res.optBoolean("success"))throw new Exception(res.optString("message"));generatorPreferences=res.optJSONObject("preferences");runOnUiThread(()->{button.setText("★");Toast.makeText(this,getString(R.string.default_saved),Toast.LENGTH_SHORT).show();});});}
    /**
     * Does nothing when no positive id is stored for key. Otherwise it selects the first item with
     * that id and refreshes the star; an id absent from the list leaves the selection unchanged.
     */
    private void selectPreference(Spinner spinner,List<Item> items,String key){int id=generatorPreferences.optInt(key,0);if(id<=0)return;for(int i=0;i<items.size();i++)if(items.get(i).id==id){spinner.setSelection(i);break;}updateFavoriteButton(key,String.valueOf(id));}
    /**
     * Only delegates to selectPreference with the same arguments.
     */
    private void selectPositionPreference(Spinner spinner,List<Item> items,String key){selectPreference(spinner,items,key);}
    /**
     * With no stored document language, the app language is used.
     */
    private void selectLanguagePreference(Spinner spinner){String value=generatorPreferences.optString("document_language",prefs.getString("app_language",currentDeviceLanguage()));selectLanguageCode(spinner,value);updateFavoriteButton("document_language",value);}
    private String[] languageCodes(){return new String[]{"en","ru","hy"};}
    /**
     * An unknown code leaves the spinner's selection unchanged.
     */
    private void selectLanguageCode(Spinner spinner,String code){String[] codes=languageCodes();for(int i=0;i<codes.length;i++)if(codes[i].equals(code)){spinner.setSelection(i);return;}}
    /**
     * Only Russian and Armenian device locales are kept; any other device language, such as "de",
     * maps to "en".
     */
    private String currentDeviceLanguage(){String code=Locale.getDefault().getLanguage();return "ru".equals(code)||"hy".equals(code)?code:"en";}
    private void saveAppLanguage(String code){prefs.edit().putString("app_language",code).apply();applyAppLanguage(code);}
    /**
     * Replaces the process default Locale and the resources configuration, so later getString
     * calls and new views use the language; views that already exist keep their text.
     */
    private void applyAppLanguage(String code){Locale locale=new Locale(code);Locale.setDefault(locale);Configuration config=new Configuration(getResources().getConfiguration());config.setLocale(locale);getResources().updateConfiguration(config,getResources().getDisplayMetrics());}
    /**
     * The star is filled when value matches the stored preference compared as text. With 7 stored
     * for "grade_id" and value "7" it shows ★; with nothing stored, opt returns null and the text
     * "null" never matches a real value.
     */
    private void updateFavoriteButton(String key,String value){Button b=favoriteButtons.get(key);if(b!=null)b.setText(value.equals(String.valueOf(generatorPreferences.opt(key)))?"★":"☆");}
    /**
     * An empty spinner passes an empty value, so its star shows ☆. The type and language spinners
     * hold strings, so the type is resolved through selected and the language through its selected
     * text.
     */
    private void updateFavoriteButtons(Spinner country,Spinner level,Spinner grade,Spinner subject,Spinner type,Spinner language){updateFavoriteButton("country_id",selectedOrNull(country)==null?"":String.valueOf(selected(country).id));updateFavoriteButton("education_level_id",selectedOrNull(level)==null?"":String.valueOf(selected(level).id));updateFavoriteButton("grade_id",selectedOrNull(grade)==null?"":String.valueOf(selected(grade).id));updateFavoriteButton("subject_id",selectedOrNull(subject)==null?"":String.valueOf(selected(subject).id));updateFavoriteButton("document_type_id",String.valueOf(selected(type).id));updateFavoriteButton("document_language",String.valueOf(language.getSelectedItem()));}
    /**
     * Each task runs on a new thread, so it must not touch views directly. Any exception,
     * including server messages raised as exceptions, is shown as a long toast on the UI thread.
     */
    private void runAsync(Task t){new Thread(()->{try{t.run();}catch(Exception e){runOnUiThread(()->Toast.makeText(MainActivity.this,e.getMessage(),Toast.LENGTH_LONG).show());}}).start();}
    /**
     * Missing fields fall back to 0 or an empty string through optInt and optString, so a subject
     * without grade_id gets gradeId 0 and counts as level-wide in filterSubjects.
     */
    private void addItems(List<Item> to,JSONArray arr,String nameField){for(int i=0;i<arr.length();i++){JSONObject o=arr.optJSONObject(i);to.add(new Item(o.optInt("id"),o.optString(nameField),o.optInt("education_level_id"),o.optInt("grade_id")));}}
    /**
     * Builds document types with their three translated names.
     */
    private void addTypeItems(List<Item> to,JSONArray arr){for(int i=0;i<arr.length();i++){JSONObject o=arr.optJSONObject(i);to.add(new Item(o.optInt("id"),o.optString("name_en"),o.optString("name_ru"),o.optString("name_hy")));}}
    /**
     * The adapter wraps the list object itself, so the list should be changed only before calling
     * this.
     */
    private void refresh(Spinner s,List<Item> list){s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,list));}
    /**
     * Builds a string adapter of labels in the given language, so this spinner no longer holds
     * Items, and keeps the selected position. selected then maps it back to the matching entry in types.
     */
    private void refresh(Spinner s,List<Item> list,String language){int at=s.getSelectedItemPosition();List<String> names=new ArrayList<>();for(Item item:list)names.add(item.label(language));s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,names));if(at>0&&at<names.size())s.setSelection(at);}
    // Spinners holding plain labels (document types) are resolved by position in the types list; an empty spinner gives id 0.
    private Item selected(Spinner s){Object o=s.getSelectedItem();return o instanceof Item?(Item)o:o==null?new Item(0,"",0,0):types.get(Math.max(0,s.getSelectedItemPosition()));}
    private Item selectedOrNull(Spinner s){Object o=s.getSelectedItem();return o instanceof Item?(Item)o:null;}
    /**
     * One entry of any generator list. The four-int constructor copies a single name into all
     * three languages, while the document-type constructor falls back to the English name for a
     * blank translation. toString returns the English name, which is what Item adapters display.
     */
    static class Item{final int id,educationLevelId,gradeId;final String name,nameRu,nameHy;Item(int id,String n,int educationLevelId,int gradeId){this.id=id;this.name=n;this.nameRu=n;this.nameHy=n;this.educationLevelId=educationLevelId;this.gradeId=gradeId;}Item(int id,String en,String ru,String hy){this.id=id;this.name=en;this.nameRu=ru.isEmpty()?en:ru;this.nameHy=hy.isEmpty()?en:hy;this.educationLevelId=0;this.gradeId=0;}String label(String language){return "ru".equals(language)?nameRu:("hy".equals(language)?nameHy:name);}public String toString(){return name;}}
    /**
     * Lets runAsync tasks throw checked exceptions, such as JSON errors or the explicit failure
     * messages, which runAsync then shows as a toast.
     */
    interface Task{void run() throws Exception;}
    /**
     * Gives the generator listeners an empty onNothingSelected so each one only overrides
     * onItemSelected.
     */
    abstract static class SimpleSelect implements AdapterView.OnItemSelectedListener{public void onNothingSelected(AdapterView<?> p){}}
}
