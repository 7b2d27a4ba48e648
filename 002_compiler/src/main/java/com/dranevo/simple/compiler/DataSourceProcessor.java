/*
 * Generates Java source at compile time in three separate passes per round. Interfaces annotated
 * @DataSource get a repository class built by RepositoryClass. Classes annotated @RealmClass that
 * do not implement Realm's proxy interface get a DAO of kind REALM from ModelClass, and classes
 * annotated @CacheOnly get a DAO of kind CACHE_ONLY. Each pass builds the generator, asks it for
 * the qualified name of the new type, writes its brewJava() output through the Filer kept from
 * init, and logs a note. A failure for one element is logged as an error against that element, and
 * the loop goes on to the next.
 */
package com.dranevo.simple.compiler;

import com.dranevo.simple.compiler.annotations.CacheOnly;
import com.dranevo.simple.compiler.annotations.DataSource;

import io.realm.annotations.RealmClass;

import java.io.Writer;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.tools.JavaFileObject;

/**
 * The processor claims these annotation types, so it runs for any of them alone.
 */
@SupportedAnnotationTypes({"com.dranevo.simple.compiler.annotations.DataSource", "io.realm.annotations.RealmClass",
		"com.dranevo.simple.compiler.annotations.CacheOnly"})
@SupportedSourceVersion(SourceVersion.RELEASE_7)
public class DataSourceProcessor extends AbstractProcessor {
	// Set in init, which the annotation processing framework calls before any process round; every
	// pass writes its output through it.
	private Filer filer;

	// Defers to the base class, which reads the names from the @SupportedAnnotationTypes
	// annotation above.
	@Override
	public Set<String> getSupportedAnnotationTypes() {
		return super.getSupportedAnnotationTypes();
	}

	@Override
	public synchronized void init(final ProcessingEnvironment env) {
		super.init(env);
		filer = env.getFiler();
	}

	@Override
	public boolean process(final Set<? extends TypeElement> annotations, final RoundEnvironment roundEnv) {

		Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(DataSource.class);
		for (final Element element : elements) {
			// Only interfaces are handled; a @DataSource on any other kind of element is passed
			// over without a message.
			if (element.getKind() == ElementKind.INTERFACE) {
				TypeElement typeElement = (TypeElement) element;
				try {
					// Built inside the try: a bad @PreResult makes the constructor throw.
					RepositoryClass repositoryClass = new RepositoryClass(processingEnv, typeElement);
					// The name is fully qualified, which fixes the package and file of the output,
					// and the annotated type is recorded as the originating element.
					final JavaFileObject jfo = filer.createSourceFile(repositoryClass.getRepositoryClassName(), typeElement);
					try (Writer writer = jfo.openWriter()) {
						writer.write(repositoryClass.brewJava());
						writer.flush();
					}
					Utils.logNote(processingEnv, typeElement.toString() + " success");
				} catch (Exception e) {
					Utils.logError(processingEnv, typeElement, "Exception for type %s: %s", typeElement, e.getMessage());
				}
			}
		}

		elements = roundEnv.getElementsAnnotatedWith(RealmClass.class);
		for (final Element element : elements) {
			if (element.getKind() == ElementKind.CLASS) {
				TypeElement typeElement = (TypeElement) element;
				// Realm-generated proxy classes get no DAO of their own
				boolean skip = false;
				// Only the directly declared interfaces are checked, so a proxy interface
				// inherited through a superclass does not cause a skip.
				for (TypeMirror typeMirror : typeElement.getInterfaces()) {
					if ("io.realm.internal.RealmObjectProxy".equals(typeMirror.toString())) {
						skip = true;
						break;
					}
				}
				if (!skip) {
					try {
						ModelClass modelClass = new ModelClass(processingEnv, typeElement, ModelClass.Type.REALM);
						final JavaFileObject jfo = filer.createSourceFile(modelClass.getModelDaoClassName(), typeElement);
						try (Writer writer = jfo.openWriter()) {
							writer.write(modelClass.brewJava());
							writer.flush();
						}
						Utils.logNote(processingEnv, typeElement.toString() + " success");
					} catch (Exception e) {
						Utils.logError(processingEnv, typeElement, "Exception for type %s: %s", typeElement, e.getMessage());
					}
				}
			}
		}

		elements = roundEnv.getElementsAnnotatedWith(CacheOnly.class);
		for (final Element element : elements) {
			if (element.getKind() == ElementKind.CLASS) {
				TypeElement typeElement = (TypeElement) element;
				try {
					// Same steps as the Realm pass, but with no proxy check, and the key is read
					// from @ModelKey instead of @PrimaryKey.
					ModelClass modelClass = new ModelClass(processingEnv, typeElement, ModelClass.Type.CACHE_ONLY);
					final JavaFileObject jfo = filer.createSourceFile(modelClass.getModelDaoClassName(), typeElement);
					try (Writer writer = jfo.openWriter()) {
						writer.write(modelClass.brewJava());
						writer.flush();
					}
					Utils.logNote(processingEnv, typeElement.toString() + " success");
				} catch (Exception e) {
					Utils.logError(processingEnv, typeElement, "Exception for type %s: %s", typeElement, e.getMessage());
				}
			}
		}

		// Returning true claims the supported annotations, so later processors are not asked to
		// process them.
		return true;
	}
}
