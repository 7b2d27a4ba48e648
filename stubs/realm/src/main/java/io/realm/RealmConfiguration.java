// Stand-in for Realm (io.realm.RealmConfiguration): see stubs/realm in the README.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final File file;
    final Object[] modules;
    final boolean deleteRealmIfMigrationNeeded;
    final byte[] encryptionKey;

    private RealmConfiguration(Builder builder) {
        file = new File(Realm.sFolder, builder.name);
        modules = builder.modules;
        deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
        encryptionKey = builder.encryptionKey;
    }

    public static class Builder {
        private String name = "default.realm";
        private Object[] modules;
        private boolean deleteRealmIfMigrationNeeded;
        private byte[] encryptionKey;

        public Builder name(String name) {
            // A null or empty name is accepted here, unlike Realm, which rejects it with
            // IllegalArgumentException.
            this.name = name;
            return this;
        }

        /**
         * Modules are kept on the configuration and restrict nothing.
         */
        public Builder modules(Object baseModule, Object... additionalModules) {
            modules = new Object[additionalModules.length + 1];
            modules[0] = baseModule;
            System.arraycopy(additionalModules, 0, modules, 1, additionalModules.length);
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) {
                throw new IllegalArgumentException("The encryption key must be 64 bytes");
            }
            encryptionKey = key.clone();
            return this;
        }

        public RealmConfiguration build() {
            if (Realm.sFolder == null) {
                throw new IllegalStateException("Call Realm.init(Context) first");
            }
            return new RealmConfiguration(this);
        }
    }
}
