/*
 * Deserializes Java-serialized data, allowing only 14 exact class names: 11 profile model types,
 * String[], byte[] and ProfileRecord[]. Every other class descriptor in the stream makes
 * readObject fail with InvalidClassException.
 */
package com.sylatix.upgrade.utils.serial;

import com.sylatix.upgrade.legacy.profile.model.data.ApduCommandType;
import com.sylatix.upgrade.legacy.profile.model.data.ProfileComponent;
import com.sylatix.upgrade.legacy.profile.model.data.ProfileAttribute;
import com.sylatix.upgrade.legacy.profile.model.data.ContactlessCard;
import com.sylatix.upgrade.legacy.profile.model.data.StoredProfile;
import com.sylatix.upgrade.legacy.profile.model.data.ProfileSection;
import com.sylatix.upgrade.legacy.profile.model.data.ProfileField;
import com.sylatix.upgrade.legacy.profile.model.data.ProfileEntry;
import com.sylatix.upgrade.legacy.profile.model.data.ProfileValue;
import com.sylatix.upgrade.legacy.profile.model.data.ProfileRecord;
import com.sylatix.upgrade.legacy.profile.model.data.ProfileSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public final class WhitelistObjectInputStream extends ObjectInputStream {
    public WhitelistObjectInputStream(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    // Only the listed classes may be deserialized; anything else is rejected.
    @Override
    protected final Class<?> resolveClass(ObjectStreamClass objectStreamClass) throws IOException, ClassNotFoundException {
        // ObjectInputStream calls resolveClass for each class descriptor it reads, so every class
        // in the graph must pass. The names are compared exactly, so a subclass of a listed class
        // is rejected. Array entries match on the JVM binary name that getName returns for array
        // classes. The check runs before super.resolveClass, so an unlisted class is rejected
        // without ever being loaded or initialized. Adding a serializable type to the profile
        // model means adding its name here, or reading it will fail.
        if (objectStreamClass.getName().equals(StoredProfile.class.getName()) || objectStreamClass.getName().equals(ApduCommandType.class.getName()) || objectStreamClass.getName().equals(ProfileComponent.class.getName()) || objectStreamClass.getName().equals(ProfileAttribute.class.getName()) || objectStreamClass.getName().equals(ContactlessCard.class.getName()) || objectStreamClass.getName().equals(ProfileSection.class.getName()) || objectStreamClass.getName().equals(ProfileEntry.class.getName()) || objectStreamClass.getName().equals(ProfileField.class.getName()) || objectStreamClass.getName().equals(ProfileValue.class.getName()) || objectStreamClass.getName().equals(ProfileRecord.class.getName()) || objectStreamClass.getName().equals(ProfileSettings.class.getName()) || objectStreamClass.getName().equals(String[].class.getName()) || objectStreamClass.getName().equals(byte[].class.getName()) || objectStreamClass.getName().equals(ProfileRecord[].class.getName())) {
            return super.resolveClass(objectStreamClass);
        }
        throw new InvalidClassException("Unauthorized deserialization attempt", objectStreamClass.getName());
    }
}
