/*
 * Holds one image's region, id, name and version, and orders images by region, then id, then
 * version, using plain String comparison at each level. The name plays no part in the order.
 * Setters let every field change after construction.
 */
package com.prinorio.desktop.entity;

public class AWSImageElement implements Comparable<AWSImageElement>
{
    private String region;
    private String imageId;
    private String imageName;
    private String imageVersion;

    public AWSImageElement (String region, String imageID, String imageName, String imageVersion)
    {
        this.region = region;
        this.imageId = imageID;
        this.imageName = imageName;
        this.imageVersion = imageVersion;
    }

    @Override
    public int compareTo (AWSImageElement entity)
    {
        // First sort by region
        if (entity == null)
        {
            // Returning 1 places a null argument before this object.
            return 1;
        }
        // A null field on this object puts it first without looking at the other's value, and a
        // null on the other object puts that one first; the same pattern repeats for id and
        // version.
        if (this.getRegion() == null)
        {
            return -1;
        }
        if (entity.getRegion() == null)
        {
            return 1;
        }
        // Lexicographic, so "eu-west-1" sorts before "us-east-1" because 'e' precedes 'u'.
        int result = this.getRegion().compareTo (entity.getRegion());
        if (result != 0)
        {
            return result;
        }
        // Second sort by image Id:
        if (this.getImageId() == null)
        {
            return -1;
        }
        if (entity.getImageId() == null)
        {
            return 1;
        }
        result = this.getImageId().compareTo (entity.getImageId());
        if (result != 0)
        {
            return result;
        }
        // Third sort by image version (since one image ID can have several versions)
        if (this.getImageVersion() == null)
        {
            return -1;
        }
        if (entity.getImageVersion() == null)
        {
            return 1;
        }
        // Versions compare as text, not as numbers: "1.10" sorts before "1.9", since at the third
        // character '1' precedes '9'.
        return (this.getImageVersion().compareTo (entity.getImageVersion()));
    }

    public String getImageId ()
    {
        return imageId;
    }

    public void setImageId (String imageId)
    {
        this.imageId = imageId;
    }

    public String getRegion ()
    {
        return region;
    }

    public void setRegion (String region)
    {
        this.region = region;
    }

    public String getImageName ()
    {
        return imageName;
    }

    public void setImageName (String imageName)
    {
        this.imageName = imageName;
    }

    public String getImageVersion ()
    {
        return imageVersion;
    }

    public void setImageVersion (String imageVersion)
    {
        this.imageVersion = imageVersion;
    }

    @Override
    public String toString()
    {
        return "AWSImageElement [" +
               "region=" + region + ", " +
               "imageId=" + imageId + ", " +
               "imageName=" + imageName + ", " +
               "imageVersion=" + imageVersion + "]";
    }

}
