/*
 * Identifies a built-in camera, or a pair of cameras, by a group name and two camera ids, and
 * builds a readable description from Camera2 characteristics once, in the constructor.
 * describeCamera gives each id its facing label and diagonal view angle, or falls back to "#id".
 * equals compares all four fields, or matches a String against the toString form
 * "group_primary_secondary". hashCode uses only the group and the ids.
 */
package app.ui;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.util.SizeF;

import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

import java.util.Locale;
import java.util.Objects;

// 内置摄像头 (单个或两个组合) 的标识与描述
public final class CameraDescriptor {
    public final String group;
    public final String primaryId;
    public final String secondaryId;
    public final String description;
    public final USBCameraService service;

    // 初始化 description
    public CameraDescriptor(USBCameraService usbCameraService, String groupName, String primaryId, String secondaryId) throws CameraAccessException {
        service = usbCameraService;
        group = groupName;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;

        // Equal ids mean a single camera, so the description has one part. Otherwise the two parts
        // are joined with " + ".
        if (primaryId.equals(secondaryId)) {
            description = this.describeCamera(primaryId);
            return;
        }
        description = this.describeCamera(primaryId) + " + " + this.describeCamera(secondaryId);
    }

    // 返回 "朝向 视角°" 或带 "#id" 的描述
    public String describeCamera(String id) throws CameraAccessException {
        // angle stays 0 when the focal lengths or the sensor size are missing, and that later
        // selects the "#id" suffix in place of an angle.
        double angle = 0.0;
        CameraCharacteristics cameraCharacteristics = service.cameraManager.getCameraCharacteristics(id);
        float[] floats = (float[]) cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        SizeF lens = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // The angle is 2 * atan(half diagonal / first focal length), in degrees. For example, a
        // 6.4 x 4.8 mm sensor has a half diagonal of 4.0 mm, and with a 4.0 mm lens atan(1) = 45°,
        // which gives 90.0°.
        if (floats != null && lens != null) {
            // 对角线视角 (度)
            angle = Math.atan((float) Math.sqrt(Math.pow(lens.getWidth() / 2.0F,
                    2.0) + Math.pow(lens.getHeight() / 2.0F, 2.0)) / floats[0]) * 180.0 / 3.141592653589793 * 2.0;
        }

        Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        StringBuilder builder = new StringBuilder(128);
        if (lensFacing != null) {
            // 0, 1 and 2 are the Camera2 LENS_FACING values for front, back and external. Any
            // other value appends no label.
            switch (lensFacing) {
                case 0:
                    builder.append(service.getString(R.string.front_camera));
                    break;
                case 1:
                    builder.append(service.getString(R.string.back_camera));
                    break;
                case 2:
                    builder.append(service.getString(R.string.external_camera));
                    break;
            }
        } else
            builder.append("#").append(id);

        // A known angle is printed with one decimal in the US locale, so the separator is always a
        // dot. With no angle but a known facing, " #id" tells cameras of the same facing apart.
        // With no facing, "#id" was already written first.
        if (angle != 0.0)
            builder.append(String.format(Locale.US, " %.1f°", angle));
        else if (lensFacing != null)
            builder.append(" #").append(id);

        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        Class<?> otherClass;
        boolean result;
        if (this == o)
            result = true;
        else if (o == null)
            result = false;
        else {
            otherClass = o.getClass();
            // This is an exact class match rather than instanceof, and it compares all four
            // fields.
            if (CameraDescriptor.class == otherClass) {
                CameraDescriptor other = (CameraDescriptor) o;
                result = this.group.equals(other.group) && this.primaryId.equals(other.primaryId) && this.secondaryId.equals(other.secondaryId) && this.description.equals(other.description);
            } else if (o.getClass() == String.class) {
                result = o.equals(this.toString());
            } else
                result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        String primary = this.primaryId;
        String secondary = this.secondaryId;
        String group = this.group;
        // description is left out of the hash. Descriptors that are equal always share the group
        // and ids, so their hashes still agree.
        return Objects.hash(
                new Object[]{ group, primary, secondary });
    }

    @Override
    public String toString() {
        String primary = this.primaryId;
        String secondary = this.secondaryId;
        // For example, group "dual" with ids "0" and "2" gives "dual_0_2".
        return this.group + "_" + primary + "_" + secondary;
    }
}
