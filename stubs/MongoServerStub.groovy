/*
 * Stand-in for a MongoDB server: the in-memory MongoDB-protocol server of mongo-java-server,
 * bound on localhost at the port given as the first argument (default 27017) until stopped.
 */
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

int port = args ? args[0] as int : 27017
MongoServer server = new MongoServer(new MemoryBackend())
server.bind('localhost', port)
println("MongoDB stand-in listening on localhost:${port}; stop with Ctrl+C")
addShutdownHook { server.shutdown() }
Thread.currentThread().join()
