/*
 * Runs one app component under Robolectric from the command line and prints what it does. main
 * passes the arguments to the single test through a system property and turns the JUnit result
 * into the exit code. launch() builds the intent from the arguments and starts the service or
 * activity. It then pumps the main looper for the wait time, printing toasts, dialogs and started
 * activities and services as they appear, and carrying out --accept and --menu. Afterwards it
 * prints the activity's title and result, and printWritten lists the files changed in the run's
 * folder and beside any absolute path given; mFolders and mPrinted carry that state from note to
 * printWritten.
 */
package com.teltario.ephotoburst;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.teltario.ephotoburst.host.Device;
import com.teltario.ephotoburst.host.MediaProvider;
import com.teltario.ephotoburst.host.ShadowDeviceMediaScannerConnection;
import com.teltario.ephotoburst.host.ShadowDeviceResultReceiver;
import com.teltario.ephotoburst.host.ShadowNv21YuvImage;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one activity or service of the manifest in Robolectric with an intent and prints what it
 * shows and returns. Arguments: CLASS (e.g. .app.TrimService) then any of --action A, --data
 * FILE|URI (an .mp4 file is added to the media provider first), --es/--ei/--el/--ef/--ed/--ez KEY VALUE,
 * --esa/--esal KEY V1,V2 (a String array/ArrayList), --receiver KEY (a result receiver that prints), --deny (no storage permission),
 * --accept (press the positive button of the first dialog), --menu ID (an options item, once no
 * dialog is up), --wait S. The files written in the run's own storage are copied to launch.dir.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowNv21YuvImage.class, ShadowDeviceResultReceiver.class,
        ShadowDeviceMediaScannerConnection.class})
public class Launch {
    public static void main(String[] args) {
        // Robolectric's runner creates the test class itself, so the arguments travel in the
        // launch.args property, one per line, and launch() splits them back apart.
        System.setProperty("launch.args", String.join("\n", args));
        // Runs launch() under the runner named in @RunWith; each failure's stack trace is printed,
        // and the exit code is 0 only when every test passed.
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // Folders of the absolute paths seen in --data, --es and the string-array options, listed at
    // their top level after the run; the same folder may appear more than once.
    private final List<File> mFolders = new ArrayList<>();
    // Files already reported, so a file reached both through the run root and through a noted
    // folder prints and is copied once.
    private final Set<File> mPrinted = new HashSet<>();
    // The parent of the app's data folder, which is Robolectric's per-run folder. It is set just
    // before printWritten runs and is used there to decide which files are copied out.
    private File mRunRoot;

    @Test
    public void launch() throws Exception {
        // An empty property splits to one empty string, so args[0] always exists.
        String[] args = System.getProperty("launch.args", "").split("\n");
        Application app = RuntimeEnvironment.getApplication();
        // The media provider goes in before any component starts, so a --data .mp4 file can be
        // inserted; it is shut down at the end.
        MediaProvider provider = Device.installMediaStore();
        Device.registerStorage();
        // A leading dot names a class inside the app's package, e.g. .app.TrimService becomes the
        // package name followed by .app.TrimService.
        String name = args[0].startsWith(".") ? app.getPackageName() + args[0] : args[0];
        Intent intent = new Intent().setComponent(new ComponentName(app, name));
        boolean grant = true, accept = false;
        String menu = null;
        long waitMs = 5000;
        // Options take zero, one or two following arguments. The flag cases and the one-argument
        // cases continue past i += 2 (the latter after their own i++), while the two-argument
        // cases break to it. For --ei count 3 at i = 1, key is args[2], value is args[3], and i
        // ends at 4.
        for (int i = 1; i < args.length; i++) {
            String option = args[i];
            // Read ahead for every option and null when the arguments run out; flags ignore both,
            // and one-argument options ignore value.
            String key = i + 1 < args.length ? args[i + 1] : null;
            String value = i + 2 < args.length ? args[i + 2] : null;
            switch (option) {
                case "--deny": grant = false; continue;
                case "--accept": accept = true; continue;
                case "--action": intent.setAction(key); i++; continue;
                case "--menu": menu = key; i++; continue;
                // Seconds may be fractional: --wait 2.5 gives 2500 ms.
                case "--wait": waitMs = (long) (Double.parseDouble(key) * 1000); i++; continue;
                // The URI is built now, so an .mp4 file is already in the media provider when the
                // component starts.
                case "--data": intent.setData(toUri(app, key)); i++; continue;
                // The receiver is created here and put in the intent under the given key; its
                // results print from the main looper.
                case "--receiver": intent.putExtra(key, printingReceiver()); i++; continue;
                // A string extra that is an absolute path also marks its folder for the
                // written-files listing.
                case "--es": intent.putExtra(key, value); note(value); break;
                case "--ei": intent.putExtra(key, Integer.parseInt(value)); break;
                case "--el": intent.putExtra(key, Long.parseLong(value)); break;
                case "--ef": intent.putExtra(key, Float.parseFloat(value)); break;
                case "--ed": intent.putExtra(key, Double.parseDouble(value)); break;
                case "--ez": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                case "--esa":
                case "--esal":
                    // Values are split on commas, so a single value cannot contain one; each value
                    // is also noted as a possible path.
                    String[] values = value.split(",");
                    if (option.equals("--esa")) {
                        intent.putExtra(key, values);
                    } else {
                        intent.putStringArrayListExtra(key, new ArrayList<>(List.of(values)));
                    }
                    for (String v : values) {
                        note(v);
                    }
                    break;
                default: throw new IllegalArgumentException("unknown argument " + option);
            }
            // Skips the key and value of a two-argument option.
            i += 2;
        }
        // Permissions are granted after all options are parsed and before the component is built,
        // so --deny leaves the app without them for its whole run.
        if (grant) {
            Device.grantStorage(app);
        }
        // One second before the launch, as a margin so that a file whose modification time is
        // rounded down still counts as written.
        long start = System.currentTimeMillis() - 1000;
        Class<?> cls = Class.forName(name);
        Activity activity = null;
        if (Service.class.isAssignableFrom(cls)) {
            // A service gets onCreate and then one onStartCommand with flags 0 and start id 1.
            // activity stays null, so the title, result and --menu steps are skipped.
            Robolectric.buildService(cls.asSubclass(Service.class), intent).create()
                    .startCommand(0, 1);
        } else {
            // setup() takes the activity through create, start, resume and visible before the loop
            // begins, so dialogs shown in onCreate are already there at the first pass.
            activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
        }
        int toasts = 0, dialogs = 0;
        // Polls every 50 ms until the wait time has passed or the activity is finishing; each pass
        // reports only what appeared since the previous pass.
        for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; ) {
            // Runs the tasks posted to the main looper, including results posted to the printing
            // receiver and callbacks posted from other threads.
            ShadowLooper.idleMainLooper();
            // toasts counts the toasts already reported; for each new one, the latest toast's text
            // is printed.
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            boolean busy = false;
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // dialogs indexes the next unreported dialog in the list of every dialog shown so far,
            // so each dialog prints once.
            for (; dialogs < shown.size(); dialogs++) {
                printDialog(shown.get(dialogs));
                // Only the first dialog of the run gets its positive button pressed, only when it
                // is an AlertDialog, and only in the pass that first reports it.
                if (accept && dialogs == 0 && shown.get(0) instanceof AlertDialog) {
                    ((AlertDialog) shown.get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
            }
            // Any dialog still showing makes the pass busy, which holds back --menu until consent
            // or loading dialogs have closed.
            for (Dialog dialog : shown) {
                busy |= dialog.isShowing();
            }
            // The menu item is selected once no dialog (consent, loading) is up any more.
            if (menu != null && activity != null && !busy) {
                // The name is looked up as an id resource of the app's package, and an unknown
                // name yields 0. The item is sent once, then menu is cleared.
                int id = app.getResources().getIdentifier(menu, "id", app.getPackageName());
                System.out.println("menu " + menu + ": " + activity.onOptionsItemSelected(new RoboMenuItem(id)));
                menu = null;
            }
            // Drains the queue of activities started so far; they are only printed, never
            // launched.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started activity: " + describe(next));
            }
            // A service of the app that the screen starts runs as the device would run it.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("started service: " + describe(next));
                // Only services in the app's own package are built and started here, with the
                // intent they were started with; others are only printed.
                if (app.getPackageName().equals(next.getComponent().getPackageName())) {
                    Robolectric.buildService(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Service.class), next).create().startCommand(0, 1);
                }
            }
            // A finishing activity ends the wait early.
            if (activity != null && activity.isFinishing()) {
                break;
            }
            Thread.sleep(50);
        }
        if (activity != null) {
            // The action bar's title wins when there is one; otherwise the activity's own title
            // prints.
            CharSequence title = activity.getActionBar() != null ? activity.getActionBar().getTitle() : null;
            System.out.println("title: " + (title != null ? title : activity.getTitle()));
            // With no result set, the result intent is null and describe prints an empty string
            // for it.
            System.out.println("finishing: " + activity.isFinishing() + ", result: "
                    + shadowOf(activity).getResultCode() + " " + describe(shadowOf(activity).getResultIntent()));
        }
        // the app's data and the device's storage folders of this run, kept in launch.dir
        mRunRoot = app.getDataDir().getParentFile();
        // The run folder is walked in depth, each noted folder only at its top level.
        printWritten(mRunRoot, start, true);
        for (File folder : mFolders) {
            printWritten(folder, start, false);
        }
        // Closes the in-memory database behind the media store.
        provider.shutdown();
    }

    // Text containing :// is taken as a URI as it stands; anything else is a file path, made
    // absolute against the working directory.
    private Uri toUri(Application app, String data) throws Exception {
        if (data.contains("://")) {
            return Uri.parse(data);
        }
        File file = new File(data).getAbsoluteFile();
        note(file.getPath());
        // An .mp4 is inserted into the media provider and registered with the media player and
        // retriever, which gives a content URI; any other file goes in as a file URI.
        return file.getName().endsWith(".mp4") ? Device.addVideo(app, file, false) : Uri.fromFile(file);
    }

    /** Remembers the folder of a value that names a file, to list what is written beside it. */
    private void note(String value) {
        File file = new File(value);
        // Only absolute paths with a parent count: /sdcard/out/a.jpg notes /sdcard/out, while
        // a.jpg or a plain word is ignored.
        if (value.startsWith("/") && file.getParentFile() != null) {
            mFolders.add(file.getParentFile());
        }
    }

    private static ResultReceiver printingReceiver() {
        // Bound to the main looper's handler, so with ShadowDeviceResultReceiver in place, results
        // arrive as posted messages and print when the loop idles the looper.
        return new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                System.out.println("receiver: " + resultCode + " " + (resultData == null ? "" : describe(resultData)));
            }
        };
    }

    private static void printDialog(Dialog dialog) {
        // ProgressDialog is itself an AlertDialog, so it is tested first; it and any other
        // non-alert dialog print only a title.
        if (dialog instanceof ProgressDialog || !(dialog instanceof AlertDialog)) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
            return;
        }
        ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
        System.out.println("dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
    }

    private static String describe(Intent intent) {
        // The intent's URI form, then its extras in braces; a null intent prints as an empty
        // string.
        return intent == null ? "" : intent.toUri(0) + (intent.getExtras() == null ? "" : " " + describe(intent.getExtras()));
    }

    private static String describe(Bundle bundle) {
        StringBuilder sb = new StringBuilder("{");
        // Each entry is written as key=value followed by a space, e.g. {count=3 }.
        for (String key : bundle.keySet()) {
            sb.append(key).append('=').append(text(bundle.get(key))).append(' ');
        }
        return sb.append('}').toString();
    }

    /** An array's or a list's contents, and the fields of a value that has no text of its own. */
    private static String text(Object value) {
        if (value != null && value.getClass().isArray()) {
            // Wrapping the array in an Object[] lets deepToString handle primitive and nested
            // arrays alike; the outer brackets are then cut off, so an int[] of 1 and 2 becomes
            // [1, 2].
            String text = Arrays.deepToString(new Object[]{value});
            return text.substring(1, text.length() - 1);
        } else if (value instanceof Collection) {
            // List elements go through text one by one, so arrays inside a list print their
            // contents too.
            return ((Collection<?>) value).stream().map(Launch::text).collect(Collectors.joining(", ", "[", "]"));
        } else if (value instanceof Serializable) {
            try {
                // Only a Serializable whose toString is Object's own is taken apart; String and
                // other types with their own text fall through to String.valueOf.
                if (value.getClass().getMethod("toString").getDeclaringClass() == Object.class) {
                    StringBuilder sb = new StringBuilder(value.getClass().getSimpleName()).append('{');
                    // Reads only the fields declared by the value's own class, not its
                    // superclasses, and no static ones. The separator is left out right after the
                    // opening brace, so a class Span with from = 1 and to = 4 prints Span{from=1,
                    // to=4}.
                    for (Field field : value.getClass().getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ")
                                    .append(field.getName()).append('=').append(field.get(value));
                        }
                    }
                    return sb.append('}').toString();
                }
            } catch (ReflectiveOperationException e) {
                // A reflection failure falls back to the value's plain text.
                return String.valueOf(value);
            }
        }
        return String.valueOf(value);
    }

    /** Lists the files changed since the start: in the folder, and in its subfolders if deep. */
    private void printWritten(File file, long since, boolean deep) throws Exception {
        // listFiles returns null for a plain file or for a folder that cannot be read, which ends
        // the recursion.
        File[] children = file.listFiles();
        if (children == null) {
            // A file counts when it changed at or after since and has not been printed yet;
            // mPrinted.add is false for a repeat.
            if (file.isFile() && file.lastModified() >= since && mPrinted.add(file)) {
                System.out.println("written: " + file + " (" + file.length() + " bytes)");
                // Only files inside the run root are copied; files in noted folders outside it are
                // listed but stay where they are.
                if (file.toPath().startsWith(mRunRoot.toPath())) {
                    // the run's folder is removed when it ends
                    File kept = new File(System.getProperty("launch.dir", "target/launch"),
                            mRunRoot.toPath().relativize(file.toPath()).toString());
                    // The file's path relative to the run root is rebuilt under launch.dir
                    // (target/launch by default), creating its folders; an earlier copy is
                    // overwritten.
                    kept.getParentFile().mkdirs();
                    Files.copy(file.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("kept: " + kept);
                }
            }
            return;
        }
        for (File child : children) {
            // In shallow mode subfolders are skipped, so only the folder's direct files are
            // checked.
            if (deep || child.isFile()) {
                printWritten(child, since, deep);
            }
        }
    }
}
