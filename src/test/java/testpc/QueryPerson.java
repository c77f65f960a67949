package testpc;

/** Persistent class of the Explorer query form tests. */
public class QueryPerson {
    private String name;
    private int age;

    public QueryPerson() {
    }

    public QueryPerson(String name, int age) {
        this.name = name;
        this.age = age;
    }

    public String getName() { return name; }
}
