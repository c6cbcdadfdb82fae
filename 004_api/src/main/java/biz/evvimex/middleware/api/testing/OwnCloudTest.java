/*
 * Runs the OwnCloud WebDAV wrapper through a full lifecycle against a live server, in method-name
 * order. t00 logs in as the root user, creates a temporary account and logs in as it, and t01
 * obtains a Sardine client from the wrapper. t02 to t10 each create a uniquely named directory or
 * file through that client, check it with the wrapper's lookup calls and remove it. t11 logs out
 * and t12 deletes the temporary account. The account and the client live in static fields because
 * JUnit builds a fresh instance per test method, so every later test relies on t00 and t01 having
 * run first.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.dataaccess.OwnCloud;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.getters.UserAccountGetter;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;

import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name-ascending order is what turns the t00 to t12 prefixes into the run order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OwnCloudTest
{
    /**
     * Runs once for every test method, since JUnit 4 creates one instance per method; LOGTAG is
     * static, so it is already set even though it is declared below.
     */
    public OwnCloudTest()
    {
        Log.debug(LOGTAG, "called: OwnCloudTest()");
    }


    private static final String LOGTAG = OwnCloudTest.class.getSimpleName();

    /**
     * The wrapper is read once at class load from the shared directory singleton, so every test
     * method talks to the same OwnCloud instance.
     */
    private static final DirectoryData data = DirectoryData.SingletonInstance;
    private static final OwnCloud ownCloud = data.getOwnCloud();

    private static final String TEMP_USER = "temp_user";
    private static final String TEMP_PASSWORD = "temp_pass";
    private static TestUtils tu = new TestUtils();

    private static final UserAccountGetter uag = data.UserAccounts();
    private static UserAccount userAccount = null;

    /**
     * Used only to build the full resource URL in error log messages: String.join inserts a slash,
     * so a base B and a name N are logged as B/N.
     */
    private static final String BASE_URL = SiteConfig.OwnCloudWebDAV.getConfig().getWSD_URL().toString();

    /**
     * Set by t01 and passed to each later WebDAV call; if the login in t01 ends in the 401 branch,
     * nothing is assigned and the later tests receive null.
     */
    private static Sardine sardineClient = null;


    @Test
    public void t00_setup()
    {
        Log.debug(LOGTAG, "called: t00_setup()");

        // login as root
        tu.zimbraLogin(uag.RootUser());
        
        // create account
        userAccount = tu.createAccount(true, TEMP_USER, TEMP_PASSWORD);
        // The account has to exist before this login, hence the order of root login, account
        // creation, then user login.
        tu.zimbraLogin(userAccount);
    }

    @Test
    public void t01_loginOwnCloud()
    {
        Log.debug(LOGTAG, "called: t01_loginOwnCloud()");

        try
        {
            // The returned client holds the WebDAV connection that t02 to t11 reuse.
            sardineClient = ownCloud.login(userAccount.getFirstName().toString(), 
                                         userAccount.getPassword().toString());
            Assert.assertNotNull(sardineClient);
        } 
        catch (SardineException e) 
        {
            Log.error("OwnCloud WebDAV", "Test url is not valid. Detail" + VNC.toShortString(e));
            // A rejected login is accepted here only when the server answers with HTTP 401; any
            // other status code fails the assertion.
            Assert.assertEquals(401L, e.getStatusCode());
        } 
        catch (MalformedURLException e) 
        {
            Log.error("OwnCloud WebDAV", "Test url is not valid. Detail" + VNC.toShortString(e));
            Assert.fail("Test url is not valid. Detail" + VNC.toShortString(e));
        } 
        catch (IOException e) 
        {
            Log.error("OwnCloud WebDAV", "Not able to create test resource. Detail: " + VNC.toShortString(e));
            Assert.fail("Not able to create test resource. Detail: " + VNC.toShortString(e));
        }
    }

    @Test
    public void t02_createDirectory()
    {
        Log.debug(LOGTAG, "called: t02_createDirectory()");

        String directoryName = null;
        try
        {
            // A random UUID as the name keeps each run's resources apart, so a leftover from an
            // earlier run cannot satisfy the lookup.
            directoryName = UUID.randomUUID().toString();
            
            // Create a directory
            ownCloud.createDirectory(sardineClient, directoryName);           
            // searchResource is expected to return a non-null result for an existing path; the
            // directory is removed again right after the check.
            Assert.assertNotNull(ownCloud.searchResource(sardineClient, directoryName));

            // Delete directory
            ownCloud.deleteResources(sardineClient, directoryName);
        }
        catch (MalformedURLException e)
        {
            // Logs the full URL of the directory that failed, joined from the base URL and the
            // generated name.
            Log.error("OwnCloud WebDAV", String.format("Invalid url %s", String.join("/", BASE_URL, directoryName)));
        }
        catch (IOException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Unable to create directory %s", String.join("/", BASE_URL, directoryName)));
        }
        
    }

    @Test
    public void t03_addFile()
    {
        Log.debug(LOGTAG, "called: t03_addFile()");

        // Add a file and verify the file
        String fileName = UUID.randomUUID().toString();
        try
        {
            // The content is the fixed ASCII text WelcomeVNC, wrapped in an in-memory stream so no
            // local file is needed.
            ownCloud.addFile(sardineClient, fileName, new ByteArrayInputStream("WelcomeVNC".getBytes()));
            // resourceExists yields a boolean, unlike searchResource in t02 and t06, so it is
            // checked with assertTrue.
            Assert.assertTrue(ownCloud.resourceExists(sardineClient, fileName));

            // Delete file
            ownCloud.deleteResources(sardineClient, fileName);
        }
        catch (MalformedURLException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Invalid url %s", String.join("/", BASE_URL, fileName)));
        }
        catch (IOException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Unable to add file at specified path %s", String.join("/", BASE_URL, fileName)));
        }
        
    }

    @Test
    public void t04_readFile()
    {
        Log.debug(LOGTAG, "called: t04_readFile()");

        // Add a file and verify the file
        String fileName = UUID.randomUUID().toString();
        try
        {
            ownCloud.addFile(sardineClient, fileName, new ByteArrayInputStream("WelcomeVNC".getBytes()));
            Assert.assertTrue(ownCloud.resourceExists(sardineClient, fileName));

            // The stream comes straight from the server, and only its first line is read.
            InputStream in = ownCloud.readFile(sardineClient, fileName);
            // The text has no line break, so readLine returns the whole body; WelcomeVNC is plain
            // ASCII, so the platform default used by getBytes() and the UTF-8 decoding here yield
            // the same characters.
            Assert.assertEquals("WelcomeVNC", new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine());

            // Delete file
            ownCloud.deleteResources(sardineClient, fileName);
        }
        catch (MalformedURLException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Invalid url %s", String.join("/", BASE_URL, fileName)));
        }
        catch (IOException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Unable to read file from specified path: %s", String.join("/", BASE_URL, fileName)));
        }
    }

    @Test
    public void t05_resourceExists() throws IOException
    {
        Log.debug(LOGTAG, "called: t05_resourceExists()");

        // Add file and test resourceExists is not null and does exists and cleanup
        String fileName = UUID.randomUUID().toString();
        // This method declares IOException instead of catching it, so any failure while adding,
        // checking or deleting propagates to JUnit and fails the test.
        ownCloud.addFile(sardineClient, fileName, new ByteArrayInputStream("WelcomeVNC".getBytes()));
        Assert.assertTrue(ownCloud.resourceExists(sardineClient, fileName));

        // Delete file
        ownCloud.deleteResources(sardineClient, fileName);
    }

    @Test
    public void t06_searchResource()
    {
        Log.debug(LOGTAG, "called: t06_searchResource()");

        String resourceName = UUID.randomUUID().toString();
        try
        {
            // create resource and verify if it exists using searchResource method
            ownCloud.addFile(sardineClient, resourceName, new ByteArrayInputStream("WelcomeVNC".getBytes()));
            // The file is looked up by name with searchResource, the same lookup t02 uses for a
            // directory.
            Assert.assertNotNull(ownCloud.searchResource(sardineClient, resourceName));

            // Delete file
            ownCloud.deleteResources(sardineClient, resourceName);
        }
        catch (MalformedURLException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Invalid url %s", String.join("/", BASE_URL, resourceName)));
        }
        catch (IOException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Unable to search resource at specified path %s", String.join("/", BASE_URL, resourceName)));
        }
    }

    @Test
    public void t07_updateCustomProperty()
    {
        Log.debug(LOGTAG, "called: t07_updateCustomProperty()");

        String resourceName = UUID.randomUUID().toString();
        // Declared before the try so the IOException handler can name the property; it is still
        // null if the failure came from addFile.
        QName property = null;
        try
        {
            ownCloud.addFile(sardineClient, resourceName, new ByteArrayInputStream("WelcomeVNC".getBytes()));

            // Add a custom property to the resource
            property = new QName("SAR:", "Author", "s");
            // QName takes namespace URI, local part and prefix, so this sets property Author in
            // namespace SAR: with prefix s to the value VNCTester.
            ownCloud.updateCustomProperty(sardineClient, resourceName, property , "VNCTester"); 

            // Verify custom property exists
            Assert.assertTrue(ownCloud.customPropertyExists(sardineClient, resourceName, property));

            // Delete file
            ownCloud.deleteResources(sardineClient, resourceName);
        }
        catch (MalformedURLException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Invalid url %s", String.join("/", BASE_URL, resourceName)));
        }
        catch (IOException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Unable to update custom property %s at url %s", property == null ? null : property.getLocalPart(), String.join("/", BASE_URL, resourceName)));
        }
    }

    @Test
    public void t08_deleteCustomProperty()
    {
        Log.debug(LOGTAG, "called: t08_deleteCustomProperty()");

        String resourceName = UUID.randomUUID().toString();
        QName property = null;
        try
        {
            // add a custom property to the resource
            ownCloud.addFile(sardineClient, resourceName, new ByteArrayInputStream("WelcomeVNC".getBytes()));
            property = new QName("SAR:", "Author", "s");
            // The same property as in t07 is set first, so the deletion below has something to
            // remove and the later assertFalse cannot pass for a property that never existed.
            ownCloud.updateCustomProperty(sardineClient, resourceName, property , "VNCTester"); 

            // Verify update of custom property
            Assert.assertTrue(ownCloud.customPropertyExists(sardineClient, resourceName, property));

            // Delete custom property from the resource and verify that it has been deleted
            ownCloud.deleteCustomProperty(sardineClient, resourceName, property);
            Assert.assertFalse(ownCloud.customPropertyExists(sardineClient, resourceName, property));

            // Delete file
            ownCloud.deleteResources(sardineClient, resourceName);
        }
        catch (MalformedURLException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Invalid url %s", String.join("/", BASE_URL, resourceName)));
        }
        catch (IOException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Unable to delete custom property %s at url %s", property == null ? null : property.getLocalPart(), String.join("/", BASE_URL, resourceName)));
        }
    }
    
    @Test
    public void t09_updateFileName()
    {
        Log.debug(LOGTAG, "called: t09_updateFileName()");

        String fileName = UUID.randomUUID().toString();
        try
        {
            ownCloud.addFile(sardineClient, fileName, new ByteArrayInputStream("WelcomeVNC".getBytes()));
            // Renames the random file to the fixed name UpdatedName; the existence check and the
            // cleanup both use the new name because the file now lives under it.
            ownCloud.updateFileName(sardineClient, fileName, "UpdatedName");
            Assert.assertTrue(ownCloud.resourceExists(sardineClient, "UpdatedName"));
            
            ownCloud.deleteResources(sardineClient, "UpdatedName");
        }
        catch (MalformedURLException | URISyntaxException e)
        {
            // URISyntaxException shares this handler because a call in the try declares it; the
            // message logs the original random name, not UpdatedName.
            Log.error("OwnCloud WebDAV", String.format("Invalid url %s", String.join("/", BASE_URL, fileName)));
        }
        catch (IOException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Unable to read resource data at specified path %s", String.join("/", BASE_URL, fileName)));
        }
        
    }

    @Test
    public void t10_deleteResource()
    {
        Log.debug(LOGTAG, "called: t10_deleteResource()");

        String resourceName = UUID.randomUUID().toString();
        try
        {
            ownCloud.addFile(sardineClient, resourceName, new ByteArrayInputStream("WelcomeVNC".getBytes()));
            // Presence is checked first, so the assertFalse after deletion shows that
            // deleteResources removed the file rather than that it never existed.
            Assert.assertTrue(ownCloud.resourceExists(sardineClient, resourceName));
            
            ownCloud.deleteResources(sardineClient, resourceName);
            Assert.assertFalse(ownCloud.resourceExists(sardineClient, resourceName));
        }
        catch (MalformedURLException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Invalid url %s", String.join("/", BASE_URL, resourceName)));
        }
        catch (IOException e)
        {
            Log.error("OwnCloud WebDAV", String.format("Unable to delete resource at specified path %s", String.join("/", BASE_URL, resourceName)));
        }
    }
    
    @Test
    public void t11_logoutOwncloud() throws IOException
    {
        Log.debug(LOGTAG, "called: t11_logoutOwncloud()");

        // Logs out the client from t01 with the same first-name and password pair used for the
        // login; the wrapper reports success as a boolean.
        boolean isLoggedOut = ownCloud.logout(sardineClient, userAccount.getFirstName().toString(), userAccount.getPassword().toString());
        Assert.assertTrue(isLoggedOut);
    }


    @Test
    public void t12_tearDown()
    {
        Log.debug(LOGTAG, "called: t12_tearDown()");

        // Logs in as root again, mirroring t00, and removes the account created there through the
        // same static TestUtils instance.
        tu.zimbraLogin(data.UserAccounts().RootUser());
        tu.deleteCreatedAccounts();
    }
}
