/*
 * Entry point that chooses between the command-line tool and the SWT wizard from the arguments. On
 * Macs whose architecture name contains "aarch", it first unpacks SWT native libraries from the
 * classpath into the user's home directory before opening the GUI.
 */
package org.lanlatra.query.ui;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.lanlatra.query.cli.CLI;

public class Main 
{
    public static void main (String args[]) throws Throwable
    {
        // With no arguments only this hint is printed; isUI then finds nothing and the empty array
        // goes on to the CLI.
        if(args == null || args.length < 1)
        {
            System.out.println("Use the '-UI' switch to open a GUI");
        }
        
        if(isUI(args)) doUI(); else doCLI(args);
    }
    
    private static void doCLI(String args[]) throws Exception
    {
        CLI.main(args);
    }
    
    /**
     * Matches "-ui" or "--userinterface" at any position, ignoring case. When neither appears,
     * every argument is handed to the CLI unchanged.
     */
    private static boolean isUI(String args[])
    {
        for(String arg : args)
        {
            arg = arg.toLowerCase();
            if(arg.equals("-ui")) return true;
            if(arg.equals("--userinterface")) return true;
        }
        return false;
    }
    
    private static void doUI() throws Throwable
    {
        String osname = System.getProperty("os.name");
        String osarch = System.getProperty("os.arch");

        // Only when os.name contains "mac" and os.arch contains "aarch" are the libraries copied,
        // into ~/.swt/lib/macosx/aarch64/.
        if (osname.toLowerCase().contains("mac") && osarch.toLowerCase().contains("aarch")) 
        {
            String paths[] =  {
                "aarch64/libswt-awt-cocoa-4954r7.jnilib",
                "aarch64/libswt-cocoa-4954r7.jnilib",
                "aarch64/libswt-pi-cocoa-4954r7.jnilib"
            };
            
            String uhome = System.getProperty("user.home");
            copy(paths, Paths.get(uhome + "/.swt/lib/macosx/aarch64/"));            
        }
        QueryEngineEntry.open();
    }
    
    /**
     * Creates the target directory, then copies each classpath resource under its bare file name.
     * Files already present are skipped, so later launches reuse them. Any failure is printed and
     * swallowed, so doUI still goes on to open the window.
     */
    private static void copy(String paths[], Path dir) 
    {
        try 
        {
            dir.toFile().mkdirs();
            
            for (String subpath : paths) 
            {
                String name = Paths.get(subpath).getFileName().toString();
                Path to = dir.toAbsolutePath().resolve(name);
                
                if (Files.exists(to) == false) 
                {
                    try (InputStream in = Main.class.getResourceAsStream("/" + subpath)) 
                    {
                        System.out.println("Copying " + name + " to " + to.toAbsolutePath());
                        Files.copy(in, to.toAbsolutePath());
                    }
                }
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
}
