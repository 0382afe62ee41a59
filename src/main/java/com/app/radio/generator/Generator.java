package com.app.radio.generator;

import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Schema;

public class Generator {
    public static void main(String[] args) {
        // Schema version 151 becomes the database version in the generated classes; raising it
        // makes an existing database go through onUpgrade. Entities are generated into the package
        // named here, which is where the app and the upgrade helper import them from.
        Schema schema = new Schema(151, "com.app.radio.models");
        Entity channel = schema.addEntity("Channel");
        // Each addIdProperty gives the entity a long primary key, which insertOrReplace uses to
        // match existing rows.
        channel.addIdProperty();
        channel.addStringProperty("name");
        channel.addLongProperty("cat_id");
        channel.addStringProperty("urlAddress");
        channel.addStringProperty("desc");
        channel.addStringProperty("imagename");
        channel.addIntProperty("isFavorite");
        channel.addIntProperty("playerNumber");
        channel.addIntProperty("priority");
        Entity category = schema.addEntity("Category");
        category.addIdProperty();
        category.addStringProperty("identifier");
        category.addLongProperty("imageName");
        category.addIntProperty("isDefault");
        category.addIntProperty("isOpen");
        category.addIntProperty("isFavorite");
        category.addStringProperty("name");
        category.addIntProperty("priority");
        category.addIntProperty("isRated");
        category.addIntProperty("buyfromrate");
        category.addBooleanProperty("isWorld");
        category.addIntProperty("Type");
        category.addIntProperty("metaType");
        category.addLongProperty("parentId");
        category.addStringProperty("desc");
        Entity podcastCategory = schema.addEntity("PodcastCategory");
        podcastCategory.addIdProperty();
        podcastCategory.addStringProperty("url");
        podcastCategory.addStringProperty("imageUrl");
        podcastCategory.addIntProperty("type");
        podcastCategory.addLongProperty("parentId");
        podcastCategory.addStringProperty("name");
        podcastCategory.addStringProperty("description");
        // The property name is kept exactly as spelled, since it becomes the generated getter,
        // setter and column name.
        podcastCategory.addIntProperty("priroity");
        // RecordManager sets duration and date, so Record carries both.
        Entity record = schema.addEntity("Record");
        record.addIdProperty();
        record.addStringProperty("fileName");
        record.addStringProperty("filePath");
        record.addBooleanProperty("tunneling");
        record.addIntProperty("streamType");
        record.addIntProperty("sampleRateInHz");
        record.addIntProperty("channelConfig");
        record.addIntProperty("outputEncoding");
        record.addIntProperty("bufferSize");
        record.addIntProperty("audioSessionId");
        record.addLongProperty("duration");
        record.addStringProperty("date");
        Entity stream = schema.addEntity("Stream");
        stream.addIdProperty();
        stream.addStringProperty("url");
        // Output goes to the working directory, so run this from the folder that should receive
        // the generated sources.
        final String outputDirectory = System.getProperty("user.dir");

        try {
            new DaoGenerator().generateAll(schema, outputDirectory);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed run ends with an error status, so no build goes on without the sources.
            System.exit(1);
        }
    }
}
