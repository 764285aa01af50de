/*
 * Wraps the MongoDB Java driver as Katalon keywords for opening a collection and for reading,
 * updating, deleting and inserting documents in it. connectDB is called first; every other keyword
 * takes the collection it returns. The select, update and delete keywords each turn a
 * field-to-value map into one filter that ANDs an equality test per entry, then pass it to the
 * matching collection call. convertToJsonObject turns query results into plain Groovy maps and
 * lists by round-tripping them through JSON text.
 */
package mongodb

import com.kms.katalon.core.annotation.Keyword
import com.mongodb.client.MongoClient
import com.mongodb.client.MongoClients
import com.mongodb.client.MongoCollection
import com.mongodb.client.MongoDatabase
import com.mongodb.client.model.Filters
import com.mongodb.client.result.DeleteResult
import com.mongodb.client.result.UpdateResult

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.util.concurrent.ConcurrentHashMap

import org.bson.Document
import org.bson.conversions.Bson

/**
 * Provides functionalities for interacting with MongoDB.
 */
class Keywords {

    // One client per connection URI, shared by every connectDB call with the same settings.
    private static final Map<String, MongoClient> clients = new ConcurrentHashMap<>()

    /**
     * Establishes a connection to a MongoDB database.
     *
     * @param host         The host address of the MongoDB server.
     * @param port         The port number of the MongoDB server.
     * @param dbName       The name of the database to connect to.
     * @param tableName    The name of the collection to connect to.
     * @param timeoutSecs  The connection timeout in seconds. Default is 30 seconds.
     * @return The MongoDB collection representing tableName in the database.
     */
    @Keyword
    MongoCollection<Document> connectDB(String host, String port, String dbName, String tableName, int timeoutSecs) {
        // Set default value for timeoutSecs if it's zero
        if (timeoutSecs == 0 || timeoutSecs == null) {
            // A zero timeout falls back to 30 seconds, which the URI below turns into
            // serverSelectionTimeoutMS=30000; a value of 5 would give 5000.
            timeoutSecs = 30
        }
        // Define the URI for the MongoDB connection
        def uri = "mongodb://${host}:${port}/?retryWrites=true&directConnection=true&serverSelectionTimeoutMS=${timeoutSecs * 1000}"
        // On any exception the message is printed and the exception is thrown on to the caller.
        try {		
            // Reuse the MongoClient for this URI, creating it on first use
            MongoClient mongoClient = clients.computeIfAbsent(uri.toString()) { MongoClients.create(it) }

            // Get a reference to the specified database and collection
            MongoDatabase database = mongoClient.getDatabase(dbName)
            // Getting the database and collection does not contact the server, so an unreachable
            // host usually shows up at the first query, once the server selection timeout runs
            // out.
            MongoCollection<Document> collection = database.getCollection(tableName)

            // The client stays open in clients for later calls; callers keep only the collection.
            return collection
        } catch (Exception e) {
            // Handle any exceptions that occur during MongoDB connection
            println("Exception occured : " + e.getMessage())
            throw e
        }
    }

    /**
     * Builds a filter that matches documents whose fields equal all the given values.
     *
     * @param collection The MongoDB collection the filter is meant for.
     * @param filters    The field names and values to match.
     * @return The combined filter.
     */
    @Keyword
    Bson applyFilter(MongoCollection<Document> collection, Map<String, Object> filters) {
        // Each map entry becomes one equality test and all of them are ANDed, e.g. [status: 'A',
        // qty: 5] gives and(eq('status', 'A'), eq('qty', 5)).
        return Filters.and(filters.collect { Filters.eq(it.key, it.value) } as Bson[])
    }

    /**
     * Retrieves multiple documents from a MongoDB collection based on a filter.
     *
     * @param collection The MongoDB collection to query.
     * @param filters    The filters to apply on the collection.
     * @return A list of documents that match the filter.
     */
    @Keyword
    List<Document> selectMany(MongoCollection<Document> collection, Map<String, Object> filters) {
        // Same filter construction as applyFilter, built inline rather than by calling it.
        Bson filter = Filters.and(filters.collect { Filters.eq(it.key, it.value) } as Bson[])
        // into([]) copies every matching document into a new list, so the whole result set is held
        // in memory at once.
        return collection.find(filter).into([])
    }

    /**
     * Retrieves the first document from a MongoDB collection based on a filter.
     *
     * @param collection The MongoDB collection to query.
     * @param filters    The filters to apply on the collection.
     * @return The first document that matches the filter.
     */
    @Keyword
    Document selectFirst(MongoCollection<Document> collection, Map<String, Object> filters) {
        Bson filter = Filters.and(filters.collect { Filters.eq(it.key, it.value) } as Bson[])
        // Returns null when no document matches.
        return collection.find(filter).first()
    }

    /**
     * Updates a single document in a MongoDB collection based on a filter.
     *
     * @param collection The MongoDB collection to update.
     * @param filters    The filters to apply on the collection.
     * @param update     The update operations to apply.
     * @return The result of the update operation.
     */
    @Keyword
    UpdateResult updateOne(MongoCollection<Document> collection, Map<String, Object> filters, Document update) {
        Bson filter = Filters.and(filters.collect { Filters.eq(it.key, it.value) } as Bson[])
        // The given fields are wrapped in $set, so [qty: 10] becomes {$set: {qty: 10}}: only those
        // fields change and the rest of the document stays. Callers pass plain field values, not
        // update operators. Only the first match is updated.
        return collection.updateOne(filter, new Document("\$set", update))
    }

    /**
     * Updates multiple documents in a MongoDB collection based on a filter.
     *
     * @param collection The MongoDB collection to update.
     * @param filters    The filters to apply on the collection.
     * @param update     The update operations to apply.
     * @return The result of the update operation.
     */
    @Keyword
    UpdateResult updateMany(MongoCollection<Document> collection, Map<String, Object> filters, Document update) {
        Bson filter = Filters.and(filters.collect { Filters.eq(it.key, it.value) } as Bson[])
        // Applies the same $set wrapping to every document the filter matches.
        return collection.updateMany(filter, new Document("\$set", update))
    }
    /**
     * Deletes one document from a MongoDB collection based on a filter.
     *
     * @param collection The MongoDB collection to delete from.
     * @param filters    The filters to apply on the collection.
     * @return The result of the delete operation.
     */
    @Keyword
    DeleteResult deleteOne(MongoCollection<Document> collection, Map<String, Object> filters) {
        Bson filter = Filters.and(filters.collect { Filters.eq(it.key, it.value) } as Bson[])
        // Removes at most one matching document; the result reports how many were deleted.
        return collection.deleteOne(filter)
    }

    /**
     * Deletes multiple documents from a MongoDB collection based on a filter.
     *
     * @param collection The MongoDB collection to delete from.
     * @param filters    The filters to apply on the collection.
     * @return The result of the delete operation.
     */
    @Keyword
    DeleteResult deleteMany(MongoCollection<Document> collection, Map<String, Object> filters) {
        Bson filter = Filters.and(filters.collect { Filters.eq(it.key, it.value) } as Bson[])
        // Removes every document the filter matches.
        return collection.deleteMany(filter)
    }

    /**
     * Inserts one document into a MongoDB collection.
     *
     * @param collection The MongoDB collection to insert into.
     * @param document   The document to insert.
     */
    @Keyword
    void insertOne(MongoCollection<Document> collection, Document document) {
        // If the document has no _id, the driver adds one to the passed Document before sending
        // it.
        collection.insertOne(document)
    }

    /**
     * Inserts multiple documents into a MongoDB collection.
     *
     * @param collection The MongoDB collection to insert into.
     * @param documents  The documents to insert.
     */
    @Keyword
    void insertMany(MongoCollection<Document> collection, List<Document> documents) {
        // The documents are inserted in list order, and the insert stops at the first failing
        // document.
        collection.insertMany(documents)
    }
    
    /**
     * Converts a MongoDB Document or a List<Document> to a JSON object.
     *
     * @param documentOrList The MongoDB Document or a List<Document> to be converted to JSON.
     * @return The JSON object representing the MongoDB Document or List<Document>.
     * @throws IllegalArgumentException if the input is neither a MongoDB Document nor a List<Document>.
     */
    @Keyword
    def convertToJsonObject(def documentOrList) {
	// The value is serialized to JSON text and then parsed back, yielding plain maps and lists in
	// place of driver Document objects.
	def jsonString = null
    	// An empty list passes the every check below, since every is true when there are no
    	// elements, and converts to an empty list.
    	if (documentOrList instanceof Document) {
            // If Document is input, convert it to JSON string first
            jsonString = JsonOutput.toJson(documentOrList)
    	} else if (documentOrList instanceof List && documentOrList.every{ it instanceof Document }) {
            // If List of Documents is input, convert it to JSON string first
            jsonString = JsonOutput.toJson(documentOrList)
    	} else {
            // Throw exception if the input is neither Document nor List<Document>
            throw new IllegalArgumentException("Input must be a Document or a List<Document>")
        }
    	// Parsing the text gives Groovy maps for documents and lists for arrays, so callers can
    	// read fields with property syntax.
	// Returns a map for a single Document, or a list of maps for a list of Documents.
	return new JsonSlurper().parseText(jsonString)

}

}
