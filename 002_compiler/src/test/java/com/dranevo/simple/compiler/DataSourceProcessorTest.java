/*
 * Compiles small app sources in process with javac and DataSourceProcessor, then checks the error
 * diagnostics and the Java files the processor writes. compile() writes each source into a fresh
 * temporary folder under package app and points -s and -d at folders of their own. It also stores
 * the generated folder in a field, which generated() reads afterwards. errors() keeps only ERROR
 * diagnostics, so a failed assertion can show them. The tests cover a data source joined to local
 * and remote classes, DAOs for Realm and cache-only models, and one failing type that must not
 * stop the others.
 */
package com.dranevo.simple.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs javac with the processor on small sources, against the runtime's classpath.
 */
public class DataSourceProcessorTest {
    /**
     * The rule gives each test a fresh root, and each call to compile() asks it for the same three
     * folder names.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One collector per test, because JUnit creates a new test object for each test method; it is
     * shared by the file manager and the task.
     */
    private final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
    /**
     * Set by compile(), so generated() works only after compile() has run.
     */
    private Path generated;

    private boolean compile(String... sources) throws IOException {
        Path src = folder.newFolder("src").toPath();
        generated = folder.newFolder("generated").toPath();
        File classes = folder.newFolder("classes");
        List<File> files = new ArrayList<>();
        for (String source : sources) {
            // The file name is the first word after "class " or "interface ", because javac wants
            // a public type in a file of the same name. For example, "public class UserLocal
            // extends ..." gives UserLocal.java, and (?s) lets .*? cross the import lines.
            String name = source.replaceAll("(?s).*?(?:class|interface) (\\w+).*", "$1");
            Path file = src.resolve(name + ".java");
            // The package line is added here, so the sources leave it out and all of them land in
            // package app, which is where generated() looks.
            Files.write(file, ("package app;\n" + source).getBytes(StandardCharsets.UTF_8));
            files.add(file.toFile());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // UTF-8 matches the bytes written above.
        StandardJavaFileManager fileManager = javac.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8);
        // surefire's manifest-only jar hides the classpath from java.class.path
        List<String> options = Arrays.asList("-classpath", System.getProperty("surefire.test.class.path"),
                "-s", generated.toString(), "-d", classes.getPath());
        // A null writer sends extra compiler output to System.err, and the null class list means
        // no class names are given for annotation processing.
        JavaCompiler.CompilationTask task = javac.getTask(null, fileManager, diagnostics, options, null,
                fileManager.getJavaFileObjectsFromFiles(files));
        // Setting the processor directly replaces discovery from the classpath, so this processor
        // runs whatever the classpath holds.
        task.setProcessors(Collections.singletonList(new DataSourceProcessor()));
        // call() returns false once any error has been reported, including one the processor
        // prints through the Messager.
        return task.call();
    }

    /**
     * For example, "UserDao" resolves to generated/app/UserDao.java.
     */
    private String generated(String name) throws IOException {
        return new String(Files.readAllBytes(generated.resolve("app/" + name + ".java")), StandardCharsets.UTF_8);
    }

    /**
     * Joins the ERROR diagnostics one per line, so an empty string means there were none; notes
     * and warnings are left out.
     */
    private String errors() {
        StringBuilder builder = new StringBuilder();
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
                builder.append(diagnostic).append('\n');
            }
        }
        return builder.toString();
    }

    private static final String LOCAL = "import com.dranevo.simple.*; import com.dranevo.simple.db.*;\n"
            + "import com.dranevo.simple.compiler.annotations.*; import java.util.*;\n"
            + "public class UserLocal extends DbDataSource {\n"
            + "  public UserLocal(BaseRepository r) { super(r); }\n"
            + "  protected DbSession newSession() { return new RealmSession(\"user.realm\"); }\n"
            + "  @DbHandle public List<User> users() { return getDbSession().dao(User.class).select(); }\n"
            + "  @DbHandle(transaction = true) public void save(User user) { getDbSession().dao(User.class).insertOrUpdate(user); }\n"
            + "  public User saved(String id, User user) { return user; }\n"
            + "  @Unimplemented public String name(int id) { return null; }\n"
            + "}\n";
    private static final String REMOTE = "import com.dranevo.simple.*; import java.io.IOException; import java.util.*;\n"
            + "public class UserRemote extends BaseDataSource {\n"
            + "  public UserRemote(BaseRepository r) { super(r); }\n"
            + "  public List<User> users() throws IOException { return new ArrayList<>(); }\n"
            + "  public void save(User user) throws IOException { }\n"
            + "  public User saved(String id, User user) throws IOException { return user; }\n"
            + "  public String name(int id) throws IOException { return \"n\" + id; }\n"
            + "  public java.util.Date[][] days() throws IOException { return null; }\n"
            + "}\n";
    private static final String USER = "import io.realm.RealmObject; import io.realm.annotations.*; import java.util.List;\n"
            + "public class User extends RealmObject {\n"
            + "  @PrimaryKey public String id;\n"
            + "  public int age;\n"
            + "  @Ignore public String shown;\n"
            + "  public static String TABLE = \"user\";\n"
            + "  public transient String temp;\n"
            + "  private String secret;\n"
            + "  private String nick;\n"
            + "  public String getNick() { return nick; }\n"
            + "  private List<String> tags;\n"
            + "  public List<String> getTags() { return tags; }\n"
            + "  public void setTags(List<String> tags) { this.tags = tags; }\n"
            + "}\n";
    private static final String UPPER = "import com.dranevo.simple.transform.Transform;\n"
            + "public class Upper implements Transform<String> {\n"
            + "  public String transform(String s) { return s.toUpperCase(); }\n"
            + "}\n";

    @Test
    public void dataSourceBecomesRepositoryJoinedToLocalAndRemote() throws IOException {
        // The interface mixes a read, two writes (one with a @PreResult parameter), a transformed
        // read, a method without @Method and an array return.
        boolean ok = compile(LOCAL, REMOTE, USER, UPPER,
                "import com.dranevo.simple.compiler.annotations.*; import java.io.IOException; import java.util.List;\n"
                + "@DataSource(local = UserLocal.class, remote = UserRemote.class)\n"
                + "public interface UserDataSource {\n"
                + "  @Method List<User> users() throws IOException;\n"
                + "  @Method(MethodType.WRITE) void save(User user) throws IOException;\n"
                + "  @Method(MethodType.WRITE) User saved(String id, @PreResult User user) throws IOException;\n"
                + "  @Method(transform = {Upper.class, Upper.class}) String name(int id) throws IOException;\n"
                + "  List<User> skipped();\n"
                + "  @Method java.util.Date[][] days() throws IOException;\n"
                + "}\n");
        // Errors are checked before ok, so a failure shows the messages.
        assertEquals("", errors());
        assertTrue(ok);
        String repository = generated("UserRepository");
        // A read keeps its return type and its declared exception as the two DataRequest type
        // parameters.
        assertTrue(repository.contains("public static DataRequest<List<User>, IOException> users()"));
        // A void WRITE gets Boolean as its result type.
        assertTrue(repository.contains("public static DataRequest<Boolean, IOException> save(final User user)"));
        // The @PreResult parameter is dropped from the repository signature, so saved takes only
        // id.
        assertTrue(repository.contains("public static DataRequest<User, IOException> saved(final String id)"));
        assertTrue(repository.contains(".transform(new Upper()).transform(new Upper());"));
        // A method without @Method gets no repository method.
        assertFalse(repository.contains("skipped"));
        // the local name() is @Unimplemented: only the remote side is called
        String name = repository.substring(repository.indexOf("name(final int id)"));
        assertFalse(name.contains("rawLocal("));
        assertTrue(name.contains("rawRemote("));
    }

    @Test
    public void realmModelDaoKeepsOnlyPersistedFields() throws IOException {
        // errors() is the assertion message, so a failed compile prints why.
        assertTrue(errors(), compile(USER));
        String dao = generated("UserDao");
        assertTrue(dao.contains("public class UserDao extends RealmDao<User, String>"));
        // The @PrimaryKey field becomes the key field, cast to the model type and its key type,
        // which is String here.
        assertTrue(dao.contains("keyField = (ModelField<User, String>) field;"));
        assertTrue(dao.contains("(\"age\")"));
        // @Ignore, static and transient fields are skipped, a private field without both accessors dropped
        for (String skipped : new String[]{"shown", "TABLE", "temp", "secret", "nick"}) {
            assertFalse(skipped, dao.contains("\"" + skipped + "\""));
        }
        // a private parameterized field goes through its getter and setter, in copy() too
        assertTrue(dao.contains("return model.getTags();"));
        assertTrue(dao.contains("newModel.setTags(model.getTags());"));
        // A public field is copied directly, not through accessors.
        assertTrue(dao.contains("newModel.id = model.id;"));
    }

    @Test
    public void cacheOnlyModelDaoIsKeyedByModelKey() throws IOException {
        assertTrue(errors(), compile("import com.dranevo.simple.compiler.annotations.*;\n"
                + "@CacheOnly public class Note {\n"
                + "  @ModelKey public long id;\n"
                + "  public String text;\n"
                + "}\n"));
        String dao = generated("NoteDao");
        // The @ModelKey long field gives the boxed key type Long.
        assertTrue(dao.contains("public class NoteDao extends CacheDao<Note, Long>"));
        assertTrue(dao.contains("keyField = (ModelField<Note, Long>) field;"));
    }

    @Test
    public void failingTypeIsReportedAndOthersStillGenerated() throws IOException {
        // USER is valid, while BadDataSource puts @PreResult on a plain @Method and names no local
        // or remote class.
        assertFalse(compile(USER, "import com.dranevo.simple.compiler.annotations.*;\n"
                + "@DataSource public interface BadDataSource {\n"
                + "  @Method String load(@PreResult Integer previous);\n"
                + "}\n"));
        String errors = errors();
        // Splitting on "error:" gives one more part than there are matches, so 2 parts means
        // exactly one error message.
        assertEquals(errors, 2, errors.split("error:").length);
        assertTrue(errors, errors.contains("BadDataSource.java") && errors.contains("PreResult"));
        // UserDao is still written although the other type failed.
        assertTrue(Files.exists(generated.resolve("app/UserDao.java")));
        // BadRepository is the name the failed interface would get, following UserDataSource to
        // UserRepository.
        assertFalse(Files.exists(generated.resolve("app/BadRepository.java")));
    }
}
