/*
 * Sets up system properties for an embedded Jython interpreter and offers a delimiter split.
 * setupProperties points Jython's home and library path at the jar holding PythonInterpreter, and
 * it picks a cache directory.
 */
package torbevan;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.python.util.PythonInterpreter;

public class JythonUtil {
    public static void setupProperties() throws Exception {
        ClassLoader cl = PythonInterpreter.class.getClassLoader();
        URL jarName = cl.getResource("org/python/util/PythonInterpreter.class");
        if(jarName == null)
            throw new ErrorException("ack");
        // For a class inside a jar, the resource URL looks like
        // jar:file:/opt/j.jar!/org/python/util/PythonInterpreter.class. Its getFile gives
        // file:/opt/j.jar!/..., a second getFile drops the scheme, and splitting at ! leaves
        // /opt/j.jar, so python.path becomes /opt/j.jar/Lib. Classes loaded from a directory skip
        // this branch and leave both properties unset.
        String libPath = jarName.getFile();
        if (libPath.startsWith("file:")) {
            URL l = new URL(libPath);
            libPath = l.getFile();
            String[] sp = libPath.split("!");
            libPath = sp[0];
            System.setProperty("python.home",libPath);
            libPath = libPath+"/Lib";
            System.setProperty("python.path",libPath);
        }

        // A python.cachedir value that is already set is kept unchanged.
        if (System.getProperty("python.cachedir") == null) {
            String home = System.getProperty("user.home");
            String path;
            // Uses ~/.torbevan/cachedir, or cachedir under the working directory when
            // user.home is absent.
            if (home != null) {
                File f = new File(home+File.separator+".torbevan");
                f.mkdirs();
                path = f.getAbsolutePath()+File.separator+"cachedir";
            } else {
                path = (new File(".").getAbsolutePath())+File.separator+"cachedir";
            }
            System.setProperty("python.cachedir",path);
        }
    }
    
    /**
     * Unlike String.split, empty pieces are kept, trailing ones included. Splitting "a,,b," on ','
     * gives a, empty, b, empty, and an empty string gives one empty piece.
     */
    public static String[] split(String s, char delim) {
        int last_i = 0;
        List parts = new ArrayList();
        while(true) {
            int next_pos = s.indexOf(delim,last_i);
            if(next_pos < 0) {
                parts.add(s.substring(last_i));
                break;
            }
            parts.add(s.substring(last_i,next_pos));
            last_i = next_pos+1;
        }
        
        String[] lines = new String[parts.size()];
        for(int i = 0; i < lines.length; i++) {
            lines[i] = (String)parts.get(i);
        }
        return lines;
    }
}
