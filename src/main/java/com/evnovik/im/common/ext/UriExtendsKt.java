/*
 * Helpers for content uris: copying a uri's bytes into a file path or into another uri through the
 * content resolver, and reading a document's name, MIME type and file status. The two copy methods
 * nest input and output streams with Kotlin-style closing, so both are closed even on failure.
 * They route any throwable through rethrow, so checked IO errors escape without being declared.
 * The metadata helpers go through document and fall back to an empty string or false when nothing
 * is available.
 */
package com.evnovik.im.common.ext;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import com.evnovik.im.common.context.AppContextWrapper;

import kotlin.jvm.internal.Intrinsics;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class UriExtendsKt {
   // Copies the content behind this uri into the given file path; both streams are closed like Kotlin's use.
   public static final File copyAndConvert(Uri uri, Context context, String outFilePath) {
      try {
         Intrinsics.checkNotNullParameter(uri, "uri");
         Intrinsics.checkNotNullParameter(context, "context");
         Intrinsics.checkNotNullParameter(outFilePath, "outFilePath");
         // Opens read-only; a null descriptor from the resolver makes the method return null
         // without creating the output file.
         ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
         if (parcelFileDescriptor != null) {
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            if (fileDescriptor != null) {
               // The auto-close stream owns the parcel descriptor, so closing the stream also
               // releases it.
               FileInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
               // Holds the primary failure so closeFinally can attach a close error as suppressed
               // instead of hiding the original.
               Throwable inputError = null;

               try {
                  FileOutputStream outputStream = new FileOutputStream(new File(outFilePath));
                  Throwable outputError = null;

                  try {
                     // Copies in 8192-byte chunks until end of input; the FileOutputStream above
                     // creates or truncates the target file.
                     ByteStreamsKt.copyTo(inputStream, outputStream, 8192);
                  } catch (Throwable e) {
                     outputError = e;
                     throw e;
                  } finally {
                     CloseableKt.closeFinally(outputStream, outputError);
                  }
               } catch (Throwable e) {
                  inputError = e;
                  throw e;
               } finally {
                  CloseableKt.closeFinally(inputStream, inputError);
               }

               return new File(outFilePath);
            }
         }

         return null;
      } catch (Throwable thrown) {
         // Resolver and IO exceptions leave the method unchanged, not wrapped.
         throw rethrow(thrown);
      }
   }

   // Copies the content behind this uri into the target uri; does nothing when the target is null.
   public static final void copyAndConvert(Uri uri, Context context, Uri outUri) {
      try {
         Intrinsics.checkNotNullParameter(uri, "uri");
         Intrinsics.checkNotNullParameter(context, "context");
         // A null target skips everything; a null input or output descriptor likewise ends the
         // method without copying or error.
         if (outUri != null) {
            ParcelFileDescriptor inDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (inDescriptor != null) {
               FileDescriptor inFileDescriptor = inDescriptor.getFileDescriptor();
               if (inFileDescriptor != null) {
                  FileInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(inDescriptor);
                  Throwable inputError = null;

                  try {
                     // The target is opened only after the source stream exists, so the source is
                     // still closed if opening the target fails.
                     ParcelFileDescriptor outDescriptor = context.getContentResolver().openFileDescriptor(outUri, "w");
                     if (outDescriptor != null) {
                        FileDescriptor outFileDescriptor = outDescriptor.getFileDescriptor();
                        if (outFileDescriptor != null) {
                           FileOutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(outDescriptor);
                           Throwable outputError = null;

                           try {
                              ByteStreamsKt.copyTo(inputStream, outputStream, 8192);
                           } catch (Throwable e) {
                              outputError = e;
                              throw e;
                           } finally {
                              CloseableKt.closeFinally(outputStream, outputError);
                           }
                        }
                     }
                  } catch (Throwable e) {
                     inputError = e;
                     throw e;
                  } finally {
                     CloseableKt.closeFinally(inputStream, inputError);
                  }
               }
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Returns an empty string when the uri yields no document or the document has no name.
    */
   public static final String getName(Uri uri) {
      Intrinsics.checkNotNullParameter(uri, "uri");
      DocumentFile documentFile = document(uri);
      String name;
      if (documentFile != null) {
         name = documentFile.getName();
         if (name != null) {
            return name;
         }
      }

      name = "";
      return name;
   }

   public static final String getType(Uri uri) {
      Intrinsics.checkNotNullParameter(uri, "uri");
      DocumentFile documentFile = document(uri);
      String type;
      if (documentFile != null) {
         type = documentFile.getType();
         if (type != null) {
            return type;
         }
      }

      type = "";
      return type;
   }

   /**
    * False whenever no document could be built for the uri.
    */
   public static final boolean isFile(Uri uri) {
      Intrinsics.checkNotNullParameter(uri, "uri");
      DocumentFile documentFile = document(uri);
      return documentFile != null ? documentFile.isFile() : false;
   }

   /**
    * Uses the application context from AppContextWrapper rather than a caller-supplied one; the
    * result may be null, which the helpers above treat as missing.
    */
   public static final DocumentFile document(Uri uri) {
      Intrinsics.checkNotNullParameter(uri, "uri");
      return DocumentFile.fromSingleUri(AppContextWrapper.Companion.getApplicationContext(), uri);
   }

   // Rethrows any throwable without declaring it, as Kotlin code does with checked exceptions.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to an erased type variable is not checked at runtime, so the original throwable
      // propagates; the RuntimeException return type lets callers write throw rethrow(...) to
      // satisfy the compiler.
      throw (T) thrown;
   }
}
