/*
 * Stand-in for the test-automation host's part: creates mongodb.Keywords and calls each keyword
 * once, as a test case would, printing every result. Arguments: host port database collection.
 */
import mongodb.Keywords
import org.bson.Document

def (host, port, dbName, tableName) = args.toList()
def keywords = new Keywords()
def collection = keywords.connectDB(host, port, dbName, tableName, 5)
println("connectDB: ${collection.namespace}")
keywords.insertOne(collection, new Document(name: 'pen', status: 'A', qty: 5))
keywords.insertMany(collection, [new Document(name: 'ink', status: 'A', qty: 5),
                                 new Document(name: 'pad', status: 'B', qty: 9)])
println("insertOne, insertMany: ${collection.countDocuments()} documents")
println("applyFilter: ${keywords.applyFilter(collection, [status: 'A', qty: 5])}")
println("selectMany: ${keywords.selectMany(collection, [status: 'A'])}")
println("selectFirst: ${keywords.selectFirst(collection, [name: 'pad'])}")
println("updateOne: ${keywords.updateOne(collection, [status: 'A'], new Document(qty: 7))}")
println("updateMany: ${keywords.updateMany(collection, [status: 'A'], new Document(status: 'C'))}")
println("after updates: ${keywords.selectMany(collection, [status: 'C'])}")
println("deleteOne: ${keywords.deleteOne(collection, [status: 'C'])}")
println("deleteMany: ${keywords.deleteMany(collection, [status: 'C'])}")
println("convertToJsonObject: ${keywords.convertToJsonObject(keywords.selectMany(collection, [status: 'B']))}")
