/*
 * Runs Windows shell commands as separate processes: it moves, deletes and copies files through
 * cmd, or runs any command array and collects its standard output. The file helpers check the OS
 * name, quote each path with quoteCmdPath, then pass the array to the throwing runExec, which
 * fails on a nonzero exit code. The two-argument runExec never throws; it returns an error and
 * output pair instead.
 */
package com.draledex.commonlib.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class RuntimeUtil
{

    public static void moveFile(String sourcePath, String targetPath)
        throws Exception
    {
        // This is a prefix match on os.name, so only values starting with "Windows" pass; on any
        // other system an exception is thrown before a process starts.
        if(!System.getProperty("os.name").startsWith("Windows"))
            throw new Exception("\uC9C0\uC6D0\uD558\uC9C0 \uC54A\uB294 \uC6B4\uC601\uCCB4\uC81C \uC785\uB2C8\uB2E4");
        String command[] = {
            "cmd", "/c", "move", quoteCmdPath(sourcePath), quoteCmdPath(targetPath)
        };
        runExec(command);
    }

    public static void deleteFile(String srcpath)
        throws Exception
    {
        if(!System.getProperty("os.name").startsWith("Windows"))
            throw new Exception("\uC9C0\uC6D0\uD558\uC9C0 \uC54A\uB294 \uC6B4\uC601\uCCB4\uC81C \uC785\uB2C8\uB2E4");
        String command[] = {
            "cmd", "/c", "del", quoteCmdPath(srcpath)
        };
        runExec(command);
    }

    public static void copyFile(String srcpath, String dstpath)
        throws Exception
    {
        if(!System.getProperty("os.name").startsWith("Windows"))
            throw new Exception("\uC9C0\uC6D0\uD558\uC9C0 \uC54A\uB294 \uC6B4\uC601\uCCB4\uC81C \uC785\uB2C8\uB2E4");
        String command[] = {
            "cmd", "/c", "copy", quoteCmdPath(srcpath), quoteCmdPath(dstpath)
        };
        runExec(command);
    }

    private static String quoteCmdPath(String path)
        throws Exception
    {
        // Slashes become backslashes and the path is wrapped in quotes so spaces survive cmd
        // parsing, e.g. C:/a b/x.txt becomes "C:\a b\x.txt".
        String p = path.replace('/', '\\');
        for(int i = 0; i < p.length(); i++)
        {
            char c = p.charAt(i);
            // A double quote or a control character would end the quoting early, so such a path is
            // rejected.
            if(c == '"' || c < 0x20)
                throw new Exception("Invalid file path: " + path);
        }
        return "\"" + p + "\"";
    }
    
    public static String runExec(String params[]) throws Exception
    {
    	StringBuffer ret = new StringBuffer();
        InputStreamReader in = null;
        BufferedReader bis = null;
        try
        {
            // All stdout is read before waitFor, so a child with large output does not block on a
            // full pipe; stderr is never read.
            Process p = Runtime.getRuntime().exec(params);

            in = new InputStreamReader(p.getInputStream());
            bis = new BufferedReader(in);

            String buf;
            // Lines are joined with no separator, so output lines "a" and "b" give "ab".
            while((buf = bis.readLine()) != null)
                ret.append(buf);

            int exitval = p.waitFor();
            if(exitval != 0)
            {
                System.out.println(new StringBuffer(String.valueOf(params[0])).append(" \uD504\uB85C\uADF8\uB7A8 \uC5D0\uB7EC").toString());
                throw new Exception("\uC2E4\uD589 \uD504\uB85C\uADF8\uB7A8 \uC5D0\uB7EC\uAC00 \uBC1C\uC0DD\uD588\uC2B5\uB2C8\uB2E4");
            } else
            {
                return ret.toString();
            }
        } catch(Exception e)
        {
            throw e;
        } finally
        {
            if(in != null)
                in.close();
            if(bis != null)
                bis.close();
        }
    }
    
    // Returns { error message (empty on success), trimmed process output }
    public static String[] runExec(String command[], String comp_msg)
    {
        String ret[] = new String[2];
        String errMsg = "";
        String outMsg = "";
        try
        {
            Runtime run = Runtime.getRuntime();
            // Echoes the command, space-separated, to stdout before running it.
            for(int i = 0; i < command.length; i++) System.out.print(new StringBuffer(String.valueOf(command[i])).append(" ").toString());

            System.out.println("");
            Process p = run.exec(command);
            InputStreamReader in = new InputStreamReader(p.getInputStream());
            BufferedReader bis = new BufferedReader(in);
            StringBuffer sb = new StringBuffer();

            String buf;
            // Unlike the other overload, this keeps a newline after each line; the final trim
            // removes the trailing one.
            while((buf = bis.readLine()) != null)
                sb.append(new StringBuffer(String.valueOf(buf)).append("\n").toString());

            in.close();
            bis.close();

            int exitval = p.waitFor();
            // Only a negative exit code counts as failure here; a positive code still goes to the
            // output check, so exit 1 with matching output gives an empty error.
            if(exitval < 0)
            {
                errMsg = new StringBuffer("RuntimeUtil Exitval Error:").append(exitval).toString();
            } else
            {
                outMsg = sb.toString().trim();
                // Both sides are trimmed and compared case-insensitively, so output "OK\n" matches
                // an expected " ok".
                if(!outMsg.equalsIgnoreCase(comp_msg.trim()))
                    errMsg = new StringBuffer("Runtime Error: Not Equal To Exit Value :").append(outMsg).toString();
            }
        }
        catch(Exception e)
        {
            // Any exception, including a null comp_msg, becomes an error message carrying the
            // exception's text.
            if(errMsg.equals(""))
                errMsg = new StringBuffer("RuntimeUtil Error:").append(e.getMessage()).toString();
        }
        ret[0] = errMsg;
        ret[1] = outMsg.trim();
        return ret;
    }
}
