/*
 * Serves an administration page that shows runtime and server details and lets an administrator
 * replace the license key. service first requires an existing session, then either applies a
 * submitted key (when button0 is present) or renders the page. apply joins five form tokens into a
 * 40-character lowercase key and rewrites the key file. It keeps the file's first 32 characters,
 * takes a backup beforehand and restores it on an IO failure, then updates the ServerInfo held in
 * memory. printPage builds the whole HTML in a byte buffer, so the content length is known before
 * the bytes are written to the response.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.util.License;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.pool.ThreadPool;

public final class AboutPage extends Page{
    //--------------------------------------
    // definition of form item names.
    //--------------------------------------

    private static final String FM_LICENSE_TOKEN    = "LToken";

    protected AboutPage(){
    }

    //----------------
    // establish page

    @Override
    public final void service(HttpServletRequest request,HttpServletResponse response)
        throws IOException,ServletException
    {
        // Set before any parameter is read, so form values decode with the page charset.
        request.setCharacterEncoding(Kirium.PAGECHARSET);
        HttpSession session=request.getSession(false);
        // Without a session the login is treated as expired and the timeout page is shown instead
        // of processing the form.
        if(session==null){
            timeoutPage.service(request,response);
            return;
        }

        //+++++++++++++++++++++++++++++
        // establish form data

        if(request.getParameter("button0")!=null){
            // button0 is the apply button, which printPage renders only for administrators.
            apply(request,response);
            return;
        }

        //++++++++++++++++++++
        // create HTML document

        printPage(request,response);
    }

    //--------------------------
    // establish form data

    private void apply(HttpServletRequest request,HttpServletResponse response)
        throws IOException,ServletException
    {
        try{
        //++++++++++++++++++
        // get license key.

        StringBuilder buf=new StringBuilder();
        // Missing tokens are skipped, giving a shorter key that the length check below rejects.
        for(int i=0;i<5;++i){
            String token=request.getParameter(FM_LICENSE_TOKEN+i);
            if(token!=null){
                buf.append(token);
            }
        }
        String license=buf.toString();
        // Stored in lowercase; printPage converts it to uppercase for display.
        license=license.toLowerCase();

        // Five 8-character tokens make 40. Tokens of 8, 8, 8, 8 and 7 characters give 39, so the
        // page is just redrawn and nothing is written.
        if(license.length()!=40){
            printPage(request,response);
            return;
        }

        //+++++++++++++++++++++
        // back up key file

        File keyFile=new File(Kirium.getConfDir()+File.separator+"kirium.key");
        // The backup sits next to the key file, with the same name followed by "~".
        File backFile=new File(keyFile+"~");
        // The copy is taken before any read or write, so the catch block below can put the
        // original back.
        Toolkit.fcopy(keyFile,backFile);

        BufferedReader input=null;
        PrintWriter out=null;
        try{
            input=new BufferedReader(new FileReader(keyFile));
            // Only the first line of the key file is used.
            String line=input.readLine();			// read key data

            // Closed before the same file is reopened by FileWriter, which truncates it.
            input.close();										// close BufferedReader

            // A first line shorter than 32 characters has nothing to keep; throwing sends control
            // to the restore path.
            if(line==null || line.length()<32){
                throw new IOException("Not found material");
            }

            // The first 32 characters are kept unchanged, so the new line is 32 plus 40, or 72
            // characters.
            String material=line.substring(0,32);

            out=new PrintWriter(new FileWriter(keyFile)); // prepare PrintWriter for setting value
            out.println(material+license);                // write data

            out.flush();
            out.close();                                   // close PrintWriter

            // The backup is removed only once the new content has been written and closed.
            backFile.delete();

            //+++++++++++++++++++++++++++++++++++++++++++
            // set value in server info as well as file

            KiriumConfig config=request.getKiriumConfig();
            ServerInfo serverInfo=config.getServerInfo();
            // Updating ServerInfo lets later page renders show the new key without rereading the
            // file.
            serverInfo.setLicense(license);
        } catch(IOException e){
            // Close failures are swallowed here so that the restore step below still runs.
            try{
                if(input!=null){
                    input.close();
                }
            } catch(Throwable t){
            }
            try{
                if(out !=null){
                    out.close();
                }
            } catch(Throwable t){
            }

            // restore key file from backup
            Toolkit.fcopy(backFile,keyFile);
            // After restoring, the exception is rethrown to the outer catch, which logs it and
            // shows the error page.
            backFile.delete();
            throw e;
        }

        //++++++++++++++++++
        // register success.

        successPage.service(request,response);
        } catch(Exception e){
            // Any exception, including the rethrown IOException, ends here instead of propagating
            // to the caller.
            Kirium.error("AboutPage#apply:",e);
            errorPage.service(request,response);
        }
    }

    //++++++++++++++++++
    // create HTML data

    private void printPage(HttpServletRequest request,HttpServletResponse response)
        throws IOException,ServletException
    {
        //+++++++++++++++++++++++
        // check session and login user

        HttpSession session=request.getSession(false);
        // printPage is also reached from apply when the key length is wrong, so the session is
        // checked again.
        if(session==null){
            timeoutPage.service(request,response);
            return;
        }

        // The login user is read from the session under this attribute key; isAdmin controls the
        // redirect and the admin-only rows.
        UserInfo loginUserInfo=(UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
        // get LoginUser
        boolean isAdmin=loginUserInfo.isAdmin();

        //+++++++++++++++++++
        // get configuration

        KiriumConfig config=request.getKiriumConfig();
        ServerInfo serverInfo=config.getServerInfo();
        String homeURL=serverInfo.getHomeURL();

        //+++++++++++++++++++++++++
        // create HTML data

        DataByteOutputStream out=new DataByteOutputStream(2560);
        // The page is built in memory so that its byte size can be sent as the content length
        // below.
        out.setCharsetName(Kirium.PAGECHARSET);

        // A non-administrator is redirected when a home URL is set. In that case no HTML is
        // written and the buffer stays empty.
        if(! isAdmin && homeURL!=null && ! homeURL.equals("")){
                // not administrator and Home URL is specified
            response.sendRedirect(homeURL);
        } else {
            out.printnwl("<!DOCTYPE html>");
            out.printnwl("<html>");
            out.printnwl("<head>");
            out.printnwl("<meta http-equiv='buff-Type' buff='text/html; charset="+Kirium.PAGECHARSET+"'>");
            out.printnwl("<meta name='robots' content='noindex,nofollow'>");
            out.printnwl("<meta name='robots' content='noarchive'>");
            out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
            out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");
            out.printnwl("<script language='JavaScript'>");

            // Client-side check generated once per token: each field must be exactly 8 letters or
            // digits, or the submit is cancelled. The server itself checks only the combined
            // length.
            out.printnwl("function check() {");
            out.printnwl("with(form1) {");
            for(int i=0;i<5;++i){
                out.printnwl("var v = "+FM_LICENSE_TOKEN+i+".value");
                out.printnwl("if (!(v.length == 8 && !v.match(/[^a-zA-Z0-9]/))) {");
                out.printnwl("return false;");
                out.printnwl("}");
            }
            out.printnwl("}");
            out.printnwl("return true;");
            out.printnwl("}");

            out.printnwl("</script>");
            out.printnwl("</head>");
            out.printnwl("<body>");

            out.printnwl("<div class='container'>");
            out.printnwl("<form name='form1' method='POST' action='AboutPage.class'>");
            out.printnwl("<input type='hidden' name='backTo' value='AboutPage.class'>");
            out.printnwl("<table>");

            out.printnwl("<tr class='silver'>");
            out.printnwl("<td colspan='2'>");
            // Runtime supplies the processor and memory rows below.
            Runtime rt=Runtime.getRuntime();
            if(isAdmin){
                out.printnwl("<input type='submit' name='button0' value='"+Label.APPLY+"' onClick='return check()'>");
            }
            out.printnwl("</td>");
            out.printnwl("</tr>");

            out.printnwl("<tr><td colspan='2'></td></tr>");

            out.printnwl("<tr>");
            out.printnwl("<td width='150'>"+Label.VERSION+"</td>");
            out.printnwl("<td>2014.021</td>");
            out.printnwl("</tr>");

            out.printnwl("<tr>");
            out.printnwl("<td>"+Label.PROCESSER+"</td>");
            out.printnwl("<td>"+Integer.toString(rt.availableProcessors())+"</td>");
            out.printnwl("</tr>");

            // Memory is divided by 1,024,000. For example, 256,000,000 bytes shows as 250. Used
            // memory is total minus free, taken after both have been rounded down.
            long totalMemory=rt.totalMemory()/1024000L;
            long freeMemory =rt.freeMemory() /1024000L;

            out.printnwl("<tr>");
            out.printnwl("<td>"+Label.USED_MEMORY+"</td>");
            out.printnwl("<td>"+Long.toString(totalMemory-freeMemory)+" MB</td>");
            out.printnwl("</tr>");

            out.printnwl("<tr>");
            out.printnwl("<td>"+Label.FREE_MEMORY+"</td>");
            out.printnwl("<td>"+Long.toString(freeMemory)+" MB</td>");
            out.printnwl("</tr>");

            out.printnwl("<tr>");
            out.printnwl("<td>"+Label.GAIN_MEMORY+"</td>");
            out.printnwl("<td>"+Long.toString(totalMemory)+" MB</td>");
            out.printnwl("</tr>");

            out.printnwl("<tr>");
            out.printnwl("<td>"+Label.USEABLE_MEMORY+"</td>");
            out.printnwl("<td>"+Long.toString(rt.maxMemory()/1024000)+" MB</td>");
            out.printnwl("</tr>");

            ThreadPool pool=config.getThreadPool();
            out.printnwl("<tr>");
            out.printnwl("<td>"+Label.ACTIVE_THREAD+"</td>");
            int activeCount=pool.getActiveCount();
            // One is subtracted and the result is clamped at zero: 3 active threads show as 2, and
            // 0 shows as 0. The idle row uses this adjusted count, so a pool count of 10 with 3
            // active shows 8 idle.
            activeCount-=1;
            if(activeCount<0){
                activeCount= 0;
            }
            out.printnwl("<td>"+Integer.toString(activeCount)+"</td>");
            out.printnwl("</tr>");

            out.printnwl("<tr>");
            out.printnwl("<td>"+Label.IDLE_THREAD+"</td>");
            out.printnwl("<td>"+Integer.toString(pool.getPoolCount()-activeCount)+"</td>");
            out.printnwl("</tr>");

            String adminMailAddr=serverInfo.getAdminMailAddr();
            // A null or blank address is shown as Unknown, both as the link text and in the mailto
            // target.
            if(adminMailAddr==null||adminMailAddr.trim().length()==0){
                adminMailAddr="Unknown";
            }
            out.printnwl("<tr>");
            out.printnwl("<td>"+Label.ADMIN_MAILADDR+"</td>");
            out.printnwl("<td><a href='mailto:"+adminMailAddr+"'>"+adminMailAddr+"</a></td>");
            out.printnwl("</tr>");

            //+++++++++++++++++
            // Listing License

            if(isAdmin){
                out.printnwl("<tr>");
                out.printnwl("<td>"+Label.LICENSE+"</td>");
                out.printnwl("<td>");

                String license=serverInfo.getLicense();
                String[] tokens=new String[5];
                // A stored 40-character key is split into five uppercase groups, characters 0-7,
                // 8-15 and so on up to 32-39. Otherwise the tokens stay null and the fields render
                // empty.
                if(license!=null && license.length()==40){
                    license=license.toUpperCase();
                    for(int i=0;i<tokens.length;++i){
                        tokens[i]=license.substring(i*8,(i+1)*8);
                    }
                }

                for(int i=0;i<tokens.length;++i){
                    if(i!=0){
                        // A hyphen goes between inputs but not before the first.
                        out.print("-");
                    }
                    out.printnwl("<input type='text' name='"+FM_LICENSE_TOKEN+i+"' size='10' maxLength='8' value='"+(tokens[i]==null ? "" : tokens[i])+"'>");
                }
                out.printnwl("</td>");
                out.printnwl("</tr>");

                out.printnwl("<tr>");
                out.printnwl("<td></td>");
                out.printnwl("<td>"+serverInfo.getLicenseType()+"</td>");
                out.printnwl("</tr>");

                out.printnwl("<tr>");
                out.printnwl("<td>"+Label.EXPIRES+"</td>");
                out.print("<td>");

                String expires=serverInfo.getLicenseExpires();
                // Only an 8-character value is formatted, as its first four, next two and last two
                // characters joined by slashes. It is wrapped in the error style when
                // License.isEnabled returns false.
                if(expires!=null && expires.length()==8){
                    boolean b=License.isEnabled(expires);
                    StringBuilder buf=new StringBuilder();
                    if(!b){
                        buf.append("<font class='error'>");
                    }
                    buf.append(expires.substring(0,4)).append("/")
                        .append(expires.substring(4,6)).append("/")
                        .append(expires.substring(6,8));
                    if(!b){
                        buf.append("</font>");
                    }
                    expires=buf.toString();
                } else {
                    // A missing value, or one of any other length, is shown as the error label.
                    expires="<font class='error'>"+Label.ERROR+"</font>";
                }
                out.print(expires);

                out.printnwl("</td>");
                out.printnwl("</tr>");
            }

            out.printnwl("</table>");
            out.printnwl("</form>");
            out.printnwl("</div>");
            out.printnwl("<div class='container'>");
            out.printnwl(Label.COPYRIGHT);
            out.printnwl("<br>");
            out.printnwl("Copyright&copy; 2000-2014 Example Works CO., LTD. All Rights Reserved.");
            out.printnwl("</div>");
            out.printnwl("</body>");
            out.printnwl("</html>");

            // Flushed and closed before size and toByteArray are read for the response.
            out.flush();
            out.close();
        }
        response.setContentType("text/html; charset="+Kirium.PAGECHARSET);
        // The length comes from the finished buffer, so it matches the bytes written below.
        response.setContentLength(out.size());
        // The no-cache headers and an Expires value in the past make browsers fetch fresh figures
        // each time.
        response.setHeader("Pragma","no-cache");
        response.setHeader("Cache-Control","no-cache");
        response.setHeader("Expires","Thu, 01 Dec 1994 16:00:00 GMT");

        BufferedOutputStream bout=response.getOutputStream();
        // The whole buffer is written in one call and then flushed.
        bout.write(out.toByteArray(),0,out.size());
        bout.flush();
    }
}
