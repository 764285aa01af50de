/*
 * Exercises each Keywords method against an in-memory MongoDB-protocol server, which is started
 * once for the whole class and shut down after the last test. Before every test, a fresh
 * connection to shop.items is made, the collection is emptied, and four documents are seeded in a
 * known order. Each test then reads the collection back to check what a keyword did. The server
 * and its port are static and shared by all tests, while the Keywords instance and the collection
 * handle belong to the instance of each test.
 */
package mongodb

import com.mongodb.MongoTimeoutException
import com.mongodb.client.MongoCollection
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.bson.Document
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class KeywordsTest {

    static MongoServer server
    static String port
    Keywords keywords = new Keywords()
    MongoCollection<Document> collection

    @BeforeAll
    static void startServer() {
        server = new MongoServer(new MemoryBackend())
        // Calling bind() without arguments takes a free port, so the tests never collide with a
        // real server; the port is kept as a String because connectDB takes its port as text.
        port = server.bind().port as String
    }

    @AfterAll
    static void stopServer() {
        server.shutdown()
    }

    @BeforeEach
    void connect() {
        collection = keywords.connectDB('localhost', port, 'shop', 'items', 5)
        // The server keeps data between tests, so dropping the collection first is what guarantees
        // that every test starts from exactly these four documents.
        collection.drop()
        keywords.insertMany(collection, [new Document(name: 'pen', status: 'A', qty: 5),
                                         new Document(name: 'ink', status: 'A', qty: 8),
                                         new Document(name: 'pad', status: 'B', qty: 5),
                                         new Document(name: 'cap', status: 'B', qty: 8)])
    }

    @Test
    void connectDBReturnsUsableCollection() {
        assertEquals('shop.items', collection.namespace.fullName)
        assertEquals(4, collection.countDocuments())
    }

    @Test
    void connectDBReusesClientForSameSettings() {
        // Counts the live threads whose names begin with 'cluster-'; the test relies on a new
        // client adding such threads, so an unchanged count after three calls means the client was
        // reused.
        def monitors = { Thread.allStackTraces.keySet().count { it.name.startsWith('cluster-') } }
        int before = monitors()
        3.times { keywords.connectDB('localhost', port, 'shop', 'items', 5).countDocuments() }
        assertEquals(before, monitors())
    }

    @Test
    void connectDBFailures() {
        assertThrows(IllegalArgumentException) { keywords.connectDB('localhost', 'abc', 'shop', 'items', 1) }
        // Port 0 lets the system pick a free port, and closing the socket leaves nothing listening
        // there.
        ServerSocket socket = new ServerSocket(0)
        int freePort = socket.localPort
        socket.close()
        def unreachable = keywords.connectDB('localhost', freePort as String, 'shop', 'items', 1)
        // connectDB itself does not fail for a port that nothing listens on; the error only
        // surfaces at the first query, as a timeout.
        assertThrows(MongoTimeoutException) { unreachable.countDocuments() }
    }

    @Test
    void insertOneAndInsertMany() {
        def doc = new Document(name: 'cup', status: 'C', qty: 1)
        keywords.insertOne(collection, doc)
        // insertOne is expected to fill in _id on the very Document object it was given.
        assertNotNull(doc._id)
        // The order of the names shows that documents come back in insertion order, with the new
        // one last.
        assertEquals(['pen', 'ink', 'pad', 'cap', 'cup'], collection.find().into([])*.name)
    }

    @Test
    void applyFilterAndsEqualities() {
        def filter = keywords.applyFilter(collection, [status: 'A', qty: 5])
        // Both conditions must hold: ink has qty 8 and pad has status B, so only pen matches.
        assertEquals(['pen'], collection.find(filter).into([])*.name)
    }

    @Test
    void selectManyAndSelectFirst() {
        assertEquals(['pen', 'ink'], keywords.selectMany(collection, [status: 'A'])*.name)
        assertEquals('pad', keywords.selectFirst(collection, [qty: 5, status: 'B']).name)
        assertNull(keywords.selectFirst(collection, [status: 'Z']))
    }

    @Test
    void updateOneSetsGivenFieldsOfFirstMatch() {
        // Pen is the first document with status A, so only its qty changes; its status stays A and
        // ink keeps qty 8.
        def result = keywords.updateOne(collection, [status: 'A'], new Document(qty: 7))
        assertEquals(1, result.modifiedCount)
        def pen = keywords.selectFirst(collection, [name: 'pen'])
        assertEquals([7, 'A'], [pen.qty, pen.status])
        assertEquals(8, keywords.selectFirst(collection, [name: 'ink']).qty)
    }

    @Test
    void updateManySetsAllMatches() {
        assertEquals(2, keywords.updateMany(collection, [status: 'A'], new Document(status: 'C')).modifiedCount)
        assertEquals([5, 8], keywords.selectMany(collection, [status: 'C'])*.qty)
    }

    @Test
    void deleteOneAndDeleteMany() {
        // deleteOne removes pen, the first A; deleteMany then removes both B documents, which
        // leaves ink.
        assertEquals(1, keywords.deleteOne(collection, [status: 'A']).deletedCount)
        assertEquals(['ink', 'pad', 'cap'], collection.find().into([])*.name)
        assertEquals(2, keywords.deleteMany(collection, [status: 'B']).deletedCount)
        assertEquals(['ink'], collection.find().into([])*.name)
    }

    @Test
    void convertToJsonObject() {
        def one = keywords.convertToJsonObject(new Document(name: 'pen', tags: ['a'], size: new Document(h: 2)))
        assertEquals([name: 'pen', tags: ['a'], size: [h: 2]], one)
        // Nested Documents become plain maps, so the result equals a map literal.
        assertFalse(one instanceof Document)
        def many = keywords.convertToJsonObject(keywords.selectMany(collection, [status: 'A']))
        assertEquals(['pen', 'ink'], many*.name)
        assertEquals([], keywords.convertToJsonObject([]))
        // A plain Map that is not a Document is rejected, while an empty list gives an empty list.
        assertThrows(IllegalArgumentException) { keywords.convertToJsonObject([name: 'pen']) }
    }
}
