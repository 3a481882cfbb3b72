import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Throwaway check: inflates every app layout, then checks the code's id/type needs (if a needs file exists). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LayoutsInflateCheck {
    @Test
    public void inflateAll() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Context ctx = new ContextThemeWrapper(app, com.douchuangzuo.ttcreate.R.style.AppTheme);
        File dir = new File("src/main/res/layout");
        List<String> fails = new ArrayList<>();
        Map<String, View> roots = new HashMap<>();
        int ok = 0;
        for (Field f : com.douchuangzuo.ttcreate.R.layout.class.getFields()) {
            if (!new File(dir, f.getName() + ".xml").exists()) continue;
            FrameLayout parent = new FrameLayout(ctx);
            try {
                boolean merge = new String(java.nio.file.Files.readAllBytes(new File(dir, f.getName() + ".xml").toPath())).contains("<merge");
                View v = LayoutInflater.from(ctx).inflate(f.getInt(null), parent, merge);
                roots.put(f.getName(), v);
                ok++;
            } catch (Throwable t) {
                Throwable c = t;
                int depth = 0;
                while (c.getCause() != null && c.getCause() != c && depth++ < 40) c = c.getCause();
                StackTraceElement at = c.getStackTrace().length > 0 ? c.getStackTrace()[0] : null;
                String msg = String.valueOf(t.getMessage());
                fails.add("INFLATE " + f.getName() + " | " + msg.substring(0, Math.min(200, msg.length())).replace('\n', ' ')
                        + " | root " + c + " at " + at);
            }
        }
        File needs = new File("/tmp/resfix/needs.tsv");
        if (needs.exists()) {
            for (String line : Files.readAllLines(needs.toPath())) {
                String[] p = line.split("\t");
                if (p.length < 4) continue;
                View root = roots.get(p[0]);
                if (root == null) continue;
                int id = app.getResources().getIdentifier(p[1], "id", app.getPackageName());
                View v = id == 0 ? null : root.findViewById(id);
                if (v == null) {
                    fails.add("MISSING " + p[0] + " " + p[1] + " (" + p[3] + ")");
                    continue;
                }
                if (!p[2].isEmpty()) {
                    try {
                        Class<?> need = Class.forName(p[2]);
                        if (!need.isInstance(v)) {
                            fails.add("TYPE " + p[0] + " " + p[1] + " is " + v.getClass().getName() + " needs " + p[2] + " (" + p[3] + ")");
                        }
                    } catch (ClassNotFoundException e) {
                        fails.add("NOCLASS " + p[2]);
                    }
                }
                if (p.length > 4 && !p[4].isEmpty()) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    Class<?> need = Class.forName(p[4]);
                    if (lp == null || !need.isInstance(lp)) {
                        fails.add("PARAMS " + p[0] + " " + p[1] + " has " + (lp == null ? null : lp.getClass().getName()) + " needs " + p[4] + " (" + p[3] + ")");
                    }
                }
            }
        }
        try (PrintWriter w = new PrintWriter("target/layout-check.txt")) {
            for (String s : fails) w.println(s);
            w.println("inflated " + ok + ", failures " + fails.size());
        }
        System.out.println("inflated " + ok + ", failures " + fails.size());
    }
}
