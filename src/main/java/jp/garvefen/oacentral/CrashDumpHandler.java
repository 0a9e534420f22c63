/*
 * Handles uncaught exceptions in one of two ways, chosen by the th_dump_key string resource. When
 * the resource reads true, it writes a text crash report and sends the user to the home screen.
 * Otherwise it hands the exception to the handler that was the default when this object was built.
 * writeDumpFile writes the date, the release-date resource, the device model, the Android release
 * and the package version, followed by the stack trace. uncaughtException picks the path and
 * swallows any failure on the dump path.
 */
package jp.garvefen.oacentral;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.garvefen.oacentral.util.DebugLog;
import jp.garvefen.oacentral.util.Utilities;

/**
 *
 * クラッシュダンプを書き出すためのハンドラ。
 * マニフェストへの登録はしないが、アプリケーション起動時に setDefaultUncaughtExceptionHandler() で登録する
 */
public class CrashDumpHandler implements Thread.UncaughtExceptionHandler {
    /**
     * ログ用タグ文字列。
     */
    private static final String TAG = CrashDumpHandler.class.getSimpleName();
    /**
     * 自身が生存するアプリケーションインスタンス。
     */
    private CameraApplication app = null;
    /**
     * ダンプ書き出しするか否かを保持する内部フラグ。
     */
    private boolean dumpEnabled = false;
    /**
     * 登録前に設定されていた既定の例外ハンドラ。
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * コンストラクタ
     *
     * @param app 自身が生存するアプリケーションインスタンス
     */
    public CrashDumpHandler(final CameraApplication app) {
        // previousHandler is set by its field initializer before this body runs, so it holds the
        // default handler that existed when this object was built. SplashActivity builds and
        // installs a new handler on each onCreate, so a later handler delegates to an earlier one.
        DebugLog.isEnabled();

        // Boolean.valueOf is true only for "true" in any letter case; any other text, such as "1"
        // or "yes", disables dumps.
        this.app = app;
        // ダンプ書き出しするか否かのフラグをXMLリソースをから設定する
        dumpEnabled = Boolean.valueOf(app.getResources().getString(R.string.th_dump_key));
    }

    /*
     * 例外発生時のダンプ書き出しを行う
     * 例外発生時に UncaughtExceptionHandler#uncaughtException() に渡される内容を追記する場合は、本メソッドに実装を行う
     */
    private void writeDumpFile(final Throwable ex) throws PackageManager.NameNotFoundException, IOException {
        DebugLog.isEnabled();

        // ダンプに出力するリリース年月日をXMLリソースから取得する
        String strReleaseDate = app.getResources().getString(R.string.release_date_key);

        // ダンプファイルの格納ディレクトリパスオブジェクトを作成
        File dumpDir = new File(Utilities.getSaveDir());

        // ダンプファイルをディレクトリパスオブジェクトから作成
        File dumpFile = new File(dumpDir, "oacentral_dump.txt");

        // パッケージ情報を作成
        PackageInfo packageInfo = app.getPackageManager().getPackageInfo(
                app.getPackageName(),
                0);

        // ファイルIOオブジェクトを少々大きめのスコープにしておく
        PrintWriter pw = null;
        // The stream truncates any earlier dump, so the file holds only the latest crash.
        // PrintWriter does not throw on write errors, so inside this block IOException can only
        // come from getCanonicalPath. A NameNotFoundException from getPackageInfo is thrown before
        // the file is opened.
        try {
            // printXXX() のラッパーを作成する
            pw = new PrintWriter(new FileOutputStream(dumpFile));

            // 日付文字列を作成する
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
            String strCurrentDate = sdfDate.format( new Date() );

            // ダンプファイルを出力する
            pw.print( "Date: " + strCurrentDate );
            pw.println();

            pw.print( "ReleaseDate: " + strReleaseDate );
            pw.println();

            pw.print( "Model: " + android.os.Build.MODEL + "(" + android.os.Build.DEVICE + ")" );
            pw.println();

            pw.print( "Android: " + android.os.Build.VERSION.RELEASE + " package " + packageInfo.packageName +
                    " ver." + packageInfo.versionName + "(" + packageInfo.versionCode + ")" );
            pw.println();

            ex.printStackTrace(pw);

            // デバッグ時は出力先のパスを文字列化する
            if (DebugLog.isEnabled()) {
                String strLogText = "ファイル出力を行いました。 path: ";
                strLogText += dumpFile.getCanonicalPath();
            }
        } finally {
            // ファイルIOラッパーは閉じておく
            if (pw != null) pw.close();
        }
    }

    /**
     * 未ハンドリングな例外がアプリケーション内に発生した場合に、Androidランタイムから呼び出されるコールバック。
     * ユーザに対してクラッシュ動作のエミュレーションをさせつつ、ランチャへ遷移させる。
     * また、ファイルが書き出し可能な場合は .txt として書き出す
     *
     * @param thread 例外が発生したスレッド
     * @param ex     発生した例外
     */
    @Override
    public void uncaughtException(final Thread thread,
                                  final Throwable ex) {

        // With dumps disabled, the exception is not written and is passed to the earlier handler.
        if (DebugLog.isEnabled()) {
            String strLogText = "CameraExceptionHandler.uncaughtException"
                    + " flgDump: " + Boolean.toString(dumpEnabled);
        }

        // ダンプ書き出ししない設定の場合
        if (!dumpEnabled) {
            // If there is no earlier handler, the exception is dropped here and nothing more is
            // done.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
            return;
        }

        // ダンプ書き出しする場合
        try {
            // ダンプ書き出しを行う
            writeDumpFile(ex);

            // ホーム画面に遷移させる
            Intent lIntent = new Intent(Intent.ACTION_MAIN);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            lIntent.addCategory(Intent.CATEGORY_HOME);
            lIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            // This line is reached only after the dump was written. An exception before it skips
            // the home screen, and on this path previousHandler is never called.
            app.startActivity(lIntent);

            DebugLog.isEnabled();
        } catch (Throwable ignored) {
            // 何もしない(内部で例外が発生してもなす術は無い)
        }
    }
}
