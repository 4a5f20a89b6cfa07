import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class LibsCleanup {
    
    static void do_upgrade(Map<String, String> props) throws IOException {
        // Holds every removal target as a path relative to the installation root; delete_files
        // prefixes each with the root, so an entry whose file is already gone only shows up as NOT
        // FOUND and does not stop the run unless every entry is missing.
        String [] FILES_TO_DELETE = {
            "auth-service/WEB-INF/lib/accessors-smart-2.4.9.jar",
            "auth-service/WEB-INF/lib/commons-collections-3.2.1.jar",
            "auth-service/WEB-INF/lib/commons-lang-2.4.jar",
            "auth-service/WEB-INF/lib/json-smart-2.4.10.jar",
            "auth-service/WEB-INF/lib/metrics-core-4.2.18.jar",
            "auth-service/WEB-INF/lib/slf4j-api-1.7.36.jar",
            "auth-service/WEB-INF/lib/spring-aop-5.3.26.jar",
            "auth-service/WEB-INF/lib/spring-beans-5.3.26.jar",
            "auth-service/WEB-INF/lib/spring-boot-2.7.10.jar",
            "auth-service/WEB-INF/lib/spring-boot-autoconfigure-2.7.10.jar",
            "auth-service/WEB-INF/lib/spring-boot-starter-2.7.10.jar",
            "auth-service/WEB-INF/lib/spring-boot-starter-json-2.7.10.jar",
            "auth-service/WEB-INF/lib/spring-boot-starter-log4j2-2.7.10.jar",
            "auth-service/WEB-INF/lib/spring-boot-starter-security-2.7.10.jar",
            "auth-service/WEB-INF/lib/spring-boot-starter-tomcat-2.7.10.jar",
            "auth-service/WEB-INF/lib/spring-boot-starter-web-2.7.10.jar",
            "auth-service/WEB-INF/lib/spring-context-5.3.26.jar",
            "auth-service/WEB-INF/lib/spring-core-5.3.26.jar",
            "auth-service/WEB-INF/lib/spring-expression-5.3.26.jar",
            "auth-service/WEB-INF/lib/spring-jcl-5.3.26.jar",
            "auth-service/WEB-INF/lib/spring-security-config-5.7.7.jar",
            "auth-service/WEB-INF/lib/spring-security-core-5.7.7.jar",
            "auth-service/WEB-INF/lib/spring-security-crypto-5.7.7.jar",
            "auth-service/WEB-INF/lib/spring-security-oauth2-client-5.7.7.jar",
            "auth-service/WEB-INF/lib/spring-security-oauth2-core-5.7.7.jar",
            "auth-service/WEB-INF/lib/spring-security-oauth2-jose-5.7.7.jar",
            "auth-service/WEB-INF/lib/spring-security-saml2-service-provider-5.7.7.jar",
            "auth-service/WEB-INF/lib/spring-security-web-5.7.7.jar",
            "auth-service/WEB-INF/lib/spring-web-5.3.26.jar",
            "auth-service/WEB-INF/lib/spring-webmvc-5.3.26.jar",
            "auth-service/WEB-INF/lib/stax2-api-3.1.4.jar",
            "auth-service/WEB-INF/lib/velocity-1.7.jar",
            "auth-service/WEB-INF/lib/woodstox-core-5.0.3.jar",
            "auth-service/WEB-INF/lib/xmlsec-2.0.10.jar",
            "client/lib/commons-lang3-3.12.0.jar",
            "client/lib/twelvemonkeys-jpeg-metadata-reader-custom-b.jar",
            "client/lib/xstream-1.4.19.jar",
            "importd/lib/graph-email-source/accessors-smart-2.4.7.jar",
            "importd/lib/graph-email-source/asm-9.1.jar",
            "importd/lib/graph-email-source/azure-core-1.24.1.jar",
            "importd/lib/graph-email-source/azure-core-http-netty-1.11.6.jar",
            "importd/lib/graph-email-source/azure-identity-1.4.3.jar",
            "importd/lib/graph-email-source/checker-qual-3.12.0.jar",
            "importd/lib/graph-email-source/content-type-2.1.jar",
            "importd/lib/graph-email-source/error_prone_annotations-2.7.1.jar",
            "importd/lib/graph-email-source/failureaccess-1.0.1.jar",
            "importd/lib/graph-email-source/gson-2.8.9.jar",
            "importd/lib/graph-email-source/guava-31.0.1-jre.jar",
            "importd/lib/graph-email-source/j2objc-annotations-1.3.jar",
            "importd/lib/graph-email-source/jackson-annotations-2.13.1.jar",
            "importd/lib/graph-email-source/jackson-core-2.13.1.jar",
            "importd/lib/graph-email-source/jackson-databind-2.13.1.jar",
            "importd/lib/graph-email-source/jackson-dataformat-xml-2.13.1.jar",
            "importd/lib/graph-email-source/jackson-datatype-jsr310-2.13.1.jar",
            "importd/lib/graph-email-source/jna-5.6.0.jar",
            "importd/lib/graph-email-source/jna-platform-5.6.0.jar",
            "importd/lib/graph-email-source/json-smart-2.4.7.jar",
            "importd/lib/graph-email-source/kotlin-stdlib-1.4.10.jar",
            "importd/lib/graph-email-source/kotlin-stdlib-common-1.4.10.jar",
            "importd/lib/graph-email-source/lang-tag-1.5.jar",
            "importd/lib/graph-email-source/microsoft-graph-5.13.0.jar",
            "importd/lib/graph-email-source/microsoft-graph-core-2.0.10.jar",
            "importd/lib/graph-email-source/msal4j-1.11.0.jar",
            "importd/lib/graph-email-source/msal4j-persistence-extension-1.1.0.jar",
            "importd/lib/graph-email-source/netty-buffer-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-codec-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-codec-dns-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-codec-http-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-codec-http2-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-codec-socks-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-common-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-handler-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-handler-proxy-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-resolver-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-resolver-dns-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-resolver-dns-classes-macos-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-resolver-dns-native-macos-4.1.72.Final-osx-x86_64.jar",
            "importd/lib/graph-email-source/netty-tcnative-boringssl-static-2.0.46.Final.jar",
            "importd/lib/graph-email-source/netty-tcnative-classes-2.0.46.Final.jar",
            "importd/lib/graph-email-source/netty-transport-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-transport-classes-epoll-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-transport-classes-kqueue-4.1.72.Final.jar",
            "importd/lib/graph-email-source/netty-transport-native-epoll-4.1.72.Final-linux-x86_64.jar",
            "importd/lib/graph-email-source/netty-transport-native-kqueue-4.1.72.Final-osx-x86_64.jar",
            "importd/lib/graph-email-source/netty-transport-native-unix-common-4.1.72.Final.jar",
            "importd/lib/graph-email-source/nimbus-jose-jwt-9.9.3.jar",
            "importd/lib/graph-email-source/oauth2-oidc-sdk-9.7.jar",
            "importd/lib/graph-email-source/okhttp-4.9.3.jar",
            "importd/lib/graph-email-source/okio-jvm-2.8.0.jar",
            "importd/lib/graph-email-source/reactive-streams-1.0.3.jar",
            "importd/lib/graph-email-source/reactor-core-3.4.13.jar",
            "importd/lib/graph-email-source/reactor-netty-core-1.0.14.jar",
            "importd/lib/graph-email-source/reactor-netty-http-1.0.14.jar",
            "importd/lib/graph-email-source/stax2-api-4.2.1.jar",
            "importd/lib/graph-email-source/woodstox-core-6.2.7.jar",
            "importd/lib/httpclient-4.5.9.jar",
            "importd/lib/httpcore-4.4.11.jar",
            "importd/lib/twelvemonkeys-jpeg-metadata-reader-custom-b.jar",
            "importd/lib/xstream-1.4.19.jar",
            "persistence/db-classes/xstream-1.4.7/xmlpull-1.1.3.1.jar",
            "persistence/db-classes/xstream-1.4.7/xpp3_min-1.1.4c.jar",
            "persistence/db-classes/xstream-1.4.7/xstream-1.4.7.jar",
            "released/lib/HdrHistogram-2.1.12.jar",
            "released/lib/metrics-core-4.2.25.jar",
            "released/lib/metrics-jmx-4.2.25.jar",
            "released/lib/micrometer-commons-1.12.5.jar",
            "released/lib/micrometer-core-1.12.5.jar",
            "released/lib/micrometer-observation-1.12.5.jar",
            "released/lib/micrometer-registry-jmx-1.12.5.jar",
            "released/lib/twelvemonkeys-jpeg-metadata-reader-custom-b.jar",
            "released/lib/xstream-1.4.19.jar",
            "server/WEB-INF/lib/twelvemonkeys-jpeg-metadata-reader-custom-b.jar",
            "server/WEB-INF/lib/xstream-1.4.19.jar",
            "service-html/WEB-INF/lib/HdrHistogram-2.1.12.jar",
            "service-html/WEB-INF/lib/metrics-core-4.2.25.jar",
            "service-html/WEB-INF/lib/metrics-jmx-4.2.25.jar",
            "service-html/WEB-INF/lib/micrometer-commons-1.12.5.jar",
            "service-html/WEB-INF/lib/micrometer-core-1.12.5.jar",
            "service-html/WEB-INF/lib/micrometer-observation-1.12.5.jar",
            "service-html/WEB-INF/lib/micrometer-registry-jmx-1.12.5.jar",
            "service-html/WEB-INF/lib/twelvemonkeys-jpeg-metadata-reader-custom-b.jar",
            "service-html/WEB-INF/lib/xstream-1.4.19.jar",
        };
        
        // The install.dir value can come from either properties file; on a duplicate key,
        // version.properties wins because loadAllProperties merges it last.
        String installPath = props.get("install.dir");
        // The fallback "../" is resolved against the process working directory, not against the
        // folder where installation.properties was found.
        if(installPath == null)
            installPath = "../";
        File instRoot = new File(installPath);
        // Only existence is checked, so a regular file named by install.dir passes here and every
        // entry then reports NOT FOUND, ending in the "No files to delete" failure.
        if(!instRoot.exists()) {
            throw new RuntimeException(
                    String.format("Installation dir %s does not exist", 
                            instRoot.getAbsolutePath()));
        }
        // String.format renders a missing version key as the text null rather than failing, so
        // this banner prints even when version.properties lacks those keys.
        System.out.println(String.format("Found %s version %s.%s.%s in \"%s\"", 
                props.get("branding") != null? props.get("branding"):"application",
                props.get("scanapp.version.major"),
                props.get("scanapp.version.minor"),
                props.get("scanapp.version.patch"),
                installPath));

        // Deletion runs only after the root check above, so a missing root fails with its own
        // message instead of a long NOT FOUND listing.
        delete_files(props, installPath, FILES_TO_DELETE);
    }

    /**
     * Builds a File for each name by plain string joining, splits them into missing and present
     * ones, and deletes the present ones one by one, logging each outcome to standard output.
     */
    static void delete_files(Map<String, String> props, String installPath, String [] filenames) throws IOException {
        List<File> filesToDelete = new ArrayList<>();
        List<File> filesNotFound = new ArrayList<>();
        for(String name: filenames) {
            // A trailing slash in installPath, as in the default "../", gives a doubled separator
            // such as "..//client/lib/...", which File normalizes when it parses the path.
            filesToDelete.add(new File(installPath + "/" + name));
        }
        // Existence is tested once for this list and again for the next one; every File lands in
        // exactly one of the two lists unless the disk changes between the two passes.
        filesNotFound = filesToDelete.stream().filter(file -> !file.exists()).collect(Collectors.toList());
        filesToDelete = filesToDelete.stream().filter(file -> file.exists()).collect(Collectors.toList());
        // With nothing present, for example on a second run after a full cleanup, the missing
        // paths are listed and the exception reaches main, which exits with status -1.
        if (filesToDelete.size() == 0) {
            filesNotFound.forEach(file -> System.out.println(String.format("\t%s ... NOT FOUND", file.getAbsolutePath()))); 
            throw new RuntimeException("No files to delete, exiting.");
        }
        
        System.out.println("Deleting files...");
        // Missing paths are all printed before any deletion starts, so the NOT FOUND lines come
        // first and do not follow the order of the array.
        filesNotFound.forEach(file -> System.out.println(String.format("\t%s ... NOT FOUND", file.getAbsolutePath())));
        filesToDelete.forEach(file -> {
            // File.delete reports failure through its return value and does not throw, so a locked
            // or protected file is logged and the loop carries on; failures do not change the exit
            // status.
            boolean success = file.delete();
            if(success)
                System.out.println(String.format("\t%s ... DONE", file.getAbsolutePath()));
            else
                System.out.println(String.format("\tFailed to delete %s", file.getAbsolutePath()));

        });

    }

    /**
     * Reads one properties file into a String map; the stream is closed by try-with-resources even
     * when load throws, and a missing file raises an IOException from the FileInputStream
     * constructor.
     */
    static Map<String, String> loadProps(File f) throws IOException {
        Properties p = new Properties();
        try(InputStream is = new FileInputStream(f);) {
            // Properties.load on an InputStream decodes the bytes as ISO 8859-1 and handles the
            // usual escapes, comments and line continuations.
            p.load(is);
            // Names come from stringPropertyNames, so getProperty returns a non-null value for
            // each and the collector's rejection of null values is never triggered.
            return p.stringPropertyNames().stream().collect(Collectors.toMap(n -> n, n -> p.getProperty(n)));
        }
    }
    /**
     * Finds installation.properties by trying the working directory, then tools/, then ../tools/,
     * and reads version.properties from one level above the folder where it was found.
     */
    static Map<String, String> loadAllProperties() throws IOException {
        File root = new File("installation.properties");
        if(!root.exists()) {
            root = new File("tools/installation.properties");
            if(!root.exists()) {
                root = new File("../tools/installation.properties");
            }
            // This check also covers the first candidate, because the outer branch is entered only
            // when the working-directory file is missing.
            if(!root.exists()) {
                throw new IOException("Cannot find \"installation.properties\" file.");
            }
        }
        // When the file was found in the working directory, getParentFile returns null, and
        // File(null, child) then resolves the child against the working directory; so
        // version.properties is read from the parent of the working directory, while a hit in
        // tools/ gives tools/../version.properties, that is, the working directory itself.
        root = root.getParentFile();
        // A missing version.properties throws a RuntimeException, while a missing
        // installation.properties throws an IOException; main reports both the same way.
        if(!new File(root, "../version.properties").exists()) {
            throw new RuntimeException("Cannot find \"version.properties\" file.");
        }
        // The same root is used again here, so the file that is read is the one located by the
        // search above.
        Map<String, String> props = loadProps(new File(root, "installation.properties"));
        // putAll lets values from version.properties replace installation.properties values that
        // have the same key.
        props.putAll(loadProps(new File(root, "../version.properties")));
        return props;
    }


    /**
     * Runs the whole cleanup once: it loads the merged properties, then checks the root and
     * deletes the listed files, turning any exception into a message on standard error and a
     * nonzero exit.
     */
    public static void main(String[] args) throws Exception {
        try {
            // load installation.properties and version.properties
            Map<String, String> props = loadAllProperties();
            do_upgrade(props);
        } catch(Exception e) {
            // Exceptions raised here, such as "No files to delete, exiting.", carry a message and
            // print as one line; the stack trace is kept for exceptions without a message, where
            // one line would say nothing.
            if(e.getMessage() != null) {
                System.err.println("Execution failed: " + e.getMessage() );
            } else {
                System.err.println("Execution failed: ");
                e.printStackTrace();
            }
            // Exit status -1 appears as 255 to POSIX shells; the normal path returns from main
            // without calling exit.
            System.exit(-1);
        }
    }
    
}
