/*
 * Stand-in for the Eureqa server (not available here): it answers the calls of this folder's
 * Connection on a loopback port and hands the search to the Jenetics genetic-programming library.
 *
 * What it does: building blocks become Jenetics operations (the helper functions computed as the
 * apply node's header defines them; "a^1.23" is the general power a^b); the fitness is the chosen
 * error over the rows, weighted when weights are set, divided by "normalise fitness by"; the
 * solution population size and its crossover and mutation probabilities drive the engine; previous
 * solutions seed the first population. Each progress answer carries the counts, their rates, and one
 * solution of the current Pareto frontier of complexity (node count) and fitness: the fittest
 * one not reported yet, else the fittest.
 *
 * What it leaves out, refusing it with a message rather than faking it: relationships other than
 * "y = f(x, ...)", the time-series blocks (delay_var, delay, sma, integral), and the fitness metrics
 * other than absolute, squared, root squared, logarithmic and maximum error. The predictor and
 * trainer populations, the delays, history fraction, implicit settings and series ids are taken
 * and not used.
 */
package eureqa;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.jenetics.EliteSelector;
import io.jenetics.Genotype;
import io.jenetics.Mutator;
import io.jenetics.Phenotype;
import io.jenetics.engine.Engine;
import io.jenetics.engine.EvolutionResult;
import io.jenetics.engine.Limits;
import io.jenetics.ext.SingleNodeCrossover;
import io.jenetics.ext.util.Tree;
import io.jenetics.ext.util.TreeNode;
import io.jenetics.prog.ProgramChromosome;
import io.jenetics.prog.ProgramGene;
import io.jenetics.prog.op.Const;
import io.jenetics.prog.op.EphemeralConst;
import io.jenetics.prog.op.Op;
import io.jenetics.prog.op.Val;
import io.jenetics.prog.op.Var;
import io.jenetics.util.ISeq;
import io.jenetics.util.RandomRegistry;

public final class Server {
  public static final int DEFAULT_PORT = 22112;
  /** The operations by name; "+", "-", "*", "/" and "^" are written between their arguments. */
  private static final Map<String, Op<Double>> OPS = new HashMap<String, Op<Double>>();
  private static final String INFIX = "+-*/^";
  private static final Pattern RELATIONSHIP = Pattern.compile("\\s*(\\w+)\\s*=\\s*f\\(([\\w\\s,]*)\\)\\s*");
  private static final Pattern TOKEN = Pattern.compile("\\s*((?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?|\\w+|[-+*/^(),])");
  private static final int[] METRICS = {0, 1, 2, 3, 9};

  static {
    binary("+", (a, b) -> a + b);
    binary("-", (a, b) -> a - b);
    binary("*", (a, b) -> a * b);
    binary("/", (a, b) -> a / b);
    binary("^", Math::pow);
    unary("sqrt", Math::sqrt);
    unary("exp", Math::exp);
    unary("log", Math::log);
    unary("sin", Math::sin);
    unary("cos", Math::cos);
    unary("tan", Math::tan);
    unary("abs", Math::abs);
    unary("step", x -> x > 0 ? 1 : 0);
    unary("sign", Math::signum);
    unary("logistic", x -> 1 / (1 + Math.exp(-x)));
    unary("hill2", x -> x * x / (1 + x * x));
    unary("gamma", x -> Math.pow(x / Math.E * Math.sqrt(x * Math.sinh(1 / x)), x) * Math.sqrt(2 * Math.PI / x));
    unary("gauss", x -> Math.exp(-x * x));
    binary("min", Math::min);
    binary("max", Math::max);
    binary("mod", (a, b) -> a % b);
    unary("floor", Math::floor);
    unary("ceil", Math::ceil);
    binary("less", (a, b) -> a < b ? 1 : 0);
    binary("equal", (a, b) -> a == b ? 1 : 0);
    binary("and", (a, b) -> a > 0 && b > 0 ? 1 : 0);
    binary("or", (a, b) -> a > 0 || b > 0 ? 1 : 0);
    binary("xor", (a, b) -> a > 0 ^ b > 0 ? 1 : 0);
    unary("not", x -> x > 0 ? 0 : 1);
    unary("asin", Math::asin);
    unary("acos", Math::acos);
    unary("atan", Math::atan);
    binary("atan2", Math::atan2);
    unary("sinh", Math::sinh);
    unary("cosh", Math::cosh);
    unary("tanh", Math::tanh);
    unary("asinh", x -> Math.log(x + Math.sqrt(1 + x * x)));
    unary("acosh", x -> Math.log(x + Math.sqrt(x * x - 1)));
    unary("atanh", x -> 0.5 * Math.log((1 + x) / (1 - x)));
  }

  private static void unary(String name, DoubleUnaryOperator f) {
    OPS.put(name, Op.of(name, 1, v -> f.applyAsDouble(v[0])));
  }

  private static void binary(String name, DoubleBinaryOperator f) {
    OPS.put(name, Op.of(name, 2, v -> f.applyAsDouble(v[0], v[1])));
  }

  private Server() {
  }

  /** Starts the server on the port: java eureqa.Server [port]. */
  public static void main(String[] args) throws IOException {
    ServerSocket server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    System.err.println("Eureqa stand-in server listening on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
  }

  /** Listens on the loopback address (port 0 takes a free port) and serves each client in a thread of its own. */
  public static ServerSocket start(int port) throws IOException {
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket client = server.accept();
          new Thread(() -> new Session().serve(client)).start();
        } catch (IOException e) {
          // closed
        }
      }
    }).start();
    return server;
  }

  /** One client's data, options, previous solutions and search. */
  private static final class Session {
    private DataSet data;
    private SearchOptions options;
    private int target;
    private List<String> variables;
    private List<TreeNode<Op<Double>>> seeds = new ArrayList<TreeNode<Op<Double>>>();
    private Search search;

    void serve(Socket client) {
      try (Socket socket = client) {
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
        while (true) {
          Object[] call = (Object[]) in.readObject();
          Object[] answer;
          try {
            answer = new Object[] {true, "", answer((String) call[0], call[1])};
          } catch (IllegalArgumentException e) {
            answer = new Object[] {false, e.getMessage(), null};
          }
          out.writeObject(answer);
          out.flush();
          out.reset();
        }
      } catch (EOFException e) {
        // the client is gone
      } catch (IOException | ClassNotFoundException e) {
        System.err.println("Client failed: " + e);
      } finally {
        if (search != null) {
          search.stop();
        }
      }
    }

    /** What the call asks for; an IllegalArgumentException refuses it with its message. */
    private Object answer(String command, Object argument) {
      switch (command) {
        case "queryServerInfo":
          ServerInfo info = new ServerInfo();
          info.hostname = InetAddress.getLoopbackAddress().getHostName();
          info.cpuCores = Runtime.getRuntime().availableProcessors();
          return info;
        case "sendDataSet":
          DataSet ds = (DataSet) argument;
          check(ds.isValid(), "Wrong data: " + ds.summary());
          data = ds;
          return true;
        case "sendOptions":
          setOptions((SearchOptions) argument);
          return true;
        case "sendPreviousSolutions":
          check(options != null, "Send the options before the previous solutions");
          List<TreeNode<Op<Double>>> parsed = new ArrayList<TreeNode<Op<Double>>>();
          for (String line : ((String) argument).split("\n")) {
            if (!line.isBlank()) {
              parsed.add(parse(line));
            }
          }
          seeds = parsed;
          return true;
        case "startSearch":
          check(options != null, "Send the data and the options before the search");
          if (search != null) {
            search.stop();
          }
          search = new Search(this);
          return true;
        case "queryProgress":
          check(search != null, "No search is running");
          return search.progress();
        case "endSearch":
          if (search != null) {
            search.stop();
          }
          return true;
        default:
          throw new IllegalArgumentException("Unknown call " + command);
      }
    }

    private void setOptions(SearchOptions o) {
      check(data != null, "Send the data before the options");
      check(o.isValid(), "Wrong options");
      Matcher m = RELATIONSHIP.matcher(o.relationship);
      // In this stub only relationships of the form y = f(x, ...) are searched; the Eureqa server
      // also takes other forms, such as implicit ones, which this stub refuses with this message.
      check(m.matches(), "Relationship \"" + o.relationship + "\": only the form y = f(x, ...) is searched");
      List<String> vars = Arrays.stream(m.group(2).split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
      for (String v : Stream.concat(Stream.of(m.group(1)), vars.stream()).toArray(String[]::new)) {
        check(data.symbols.contains(v), "Relationship \"" + o.relationship + "\": " + v + " is no variable of the data " + data.symbols);
      }
      for (String block : o.buildingBlocks) {
        // The time-series blocks in KNOWN_BLOCKS have no entry in OPS, so this stub refuses them
        // here, though the Eureqa server computes them.
        check(block.equals("1.23") || block.equals("a") || OPS.containsKey(opName(block)),
            "The building block " + block + " is not computed by this server");
      }
      check(Arrays.stream(METRICS).anyMatch(i -> i == o.fitnessMetric), "The fitness metric number " + o.fitnessMetric
          + " is not computed by this server; it computes " + Arrays.toString(METRICS) + " (absolute, squared, root squared, logarithmic and maximum error)");
      check(o.buildingBlocks.contains("1.23") || o.buildingBlocks.contains("a") && !vars.isEmpty(), "No building block gives a variable or a constant");
      check(o.buildingBlocks.stream().anyMatch(b -> OPS.containsKey(opName(b))), "No building block is an operation");
      options = o;
      target = data.symbols.indexOf(m.group(1));
      variables = vars;
    }

    private static String opName(String block) {
      return block.contains("(") ? block.substring(0, block.indexOf('(')) : block.length() > 2 ? block.substring(1, 2) : block;
    }

    /** Parses Eureqa text "y = <expression>" over the relationship's variables. */
    private TreeNode<Op<Double>> parse(String line) {
      List<String> tokens = new ArrayList<String>();
      Matcher m = TOKEN.matcher(line.substring(line.indexOf('=') + 1));
      int end = 0;
      while (m.lookingAt()) {
        tokens.add(m.group(1));
        end = m.end();
        m.region(end, m.regionEnd());
      }
      int[] at = {0};
      try {
        check(line.substring(line.indexOf('=') + 1).substring(end).isBlank(), "unexpected text at " + (end + 1));
        TreeNode<Op<Double>> ret = sum(tokens, at);
        check(at[0] == tokens.size(), "unexpected " + (at[0] < tokens.size() ? tokens.get(at[0]) : "end"));
        return ret;
      } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
        throw new IllegalArgumentException("Cannot parse the previous solution \"" + line + "\": "
            + (e instanceof IndexOutOfBoundsException ? "it ends too soon" : e.getMessage()));
      }
    }

    private TreeNode<Op<Double>> sum(List<String> t, int[] at) {
      TreeNode<Op<Double>> ret = product(t, at);
      while (at[0] < t.size() && (t.get(at[0]).equals("+") || t.get(at[0]).equals("-"))) {
        ret = node(t.get(at[0]++), ret, product(t, at));
      }
      return ret;
    }

    private TreeNode<Op<Double>> product(List<String> t, int[] at) {
      TreeNode<Op<Double>> ret = power(t, at);
      while (at[0] < t.size() && (t.get(at[0]).equals("*") || t.get(at[0]).equals("/"))) {
        ret = node(t.get(at[0]++), ret, power(t, at));
      }
      return ret;
    }

    private TreeNode<Op<Double>> power(List<String> t, int[] at) {
      TreeNode<Op<Double>> ret = value(t, at);
      if (at[0] < t.size() && t.get(at[0]).equals("^")) {
        at[0]++;
        return node("^", ret, power(t, at));
      }
      return ret;
    }

    private TreeNode<Op<Double>> value(List<String> t, int[] at) {
      String token = t.get(at[0]++);
      if (token.equals("-")) {
        return node("*", TreeNode.of(Const.of(-1.0)), power(t, at));
      }
      if (token.equals("(")) {
        TreeNode<Op<Double>> ret = sum(t, at);
        check(t.get(at[0]++).equals(")"), "missing )");
        return ret;
      }
      if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.') {
        return TreeNode.of(Const.of(Double.parseDouble(token)));
      }
      if (at[0] < t.size() && t.get(at[0]).equals("(")) {
        Op<Double> op = OPS.get(token);
        check(op != null && INFIX.indexOf(token) < 0, "unknown function " + token);
        TreeNode<Op<Double>> ret = TreeNode.of(op);
        do {
          at[0]++;
          ret.attach(sum(t, at));
        } while (t.get(at[0]).equals(","));
        check(t.get(at[0]++).equals(")") && ret.childCount() == op.arity(), token + " takes " + op.arity() + " argument(s)");
        return ret;
      }
      check(variables.contains(token), "unknown variable " + token);
      return TreeNode.of(Var.of(token, variables.indexOf(token)));
    }

    private static TreeNode<Op<Double>> node(String op, TreeNode<Op<Double>> left, TreeNode<Op<Double>> right) {
      return TreeNode.of(OPS.get(op)).attach(left).attach(right);
    }
  }

  private static void check(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }

  /** Eureqa text: "+" and "-" between spaces, "*", "/" and "^" without, functions as name(arguments). */
  static String format(Tree<? extends Op<Double>, ?> t, int outer) {
    Op<Double> op = t.value();
    if (op instanceof Val) {
      double v = ((Val<Double>) op).value();
      String s = BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
      return v < 0 ? "(" + s + ")" : s;
    }
    if (op.isTerminal()) {
      return op.name();
    }
    int precedence = INFIX.indexOf(op.name()) < 0 ? 0 : INFIX.indexOf(op.name()) / 2 + 1;
    if (precedence == 0) {
      List<String> args = new ArrayList<String>();
      t.childIterator().forEachRemaining(c -> args.add(format(c, 0)));
      return op.name() + "(" + String.join(", ", args) + ")";
    }
    String space = precedence == 1 ? " " : "";
    boolean leftAssociative = !op.name().equals("^");
    String s = format(t.childAt(0), leftAssociative ? precedence : precedence + 1) + space + op.name() + space
        + format(t.childAt(1), op.name().equals("+") || op.name().equals("*") ? precedence : precedence + 1);
    return precedence < outer ? "(" + s + ")" : s;
  }

  /** A search running in a thread of its own until it is stopped. */
  private static final class Search {
    private final Session session;
    private final double[][] args;
    private final double[] actual;
    private final double[] weights;
    private final SolutionFrontier frontier = new SolutionFrontier();
    /**
     * Solutions that came onto the frontier and were not yet reported, the fittest first; their age
     * holds the generation they came.
     */
    private final Queue<SolutionInfo> unreported = new PriorityQueue<SolutionInfo>((a, b) -> Double.compare(a.fitness, b.fitness));
    private final AtomicLong evaluations = new AtomicLong();
    private volatile long generation;
    private volatile boolean stopped;
    private final Thread thread;
    private long lastQuery = System.nanoTime();
    private long lastGeneration;
    private long lastEvaluations;

    Search(Session session) {
      this.session = session;
      DataSet data = session.data;
      args = new double[data.x.length][session.variables.size()];
      actual = new double[data.x.length];
      weights = new double[data.x.length];
      for (int r = 0; r < data.x.length; r++) {
        for (int v = 0; v < args[r].length; v++) {
          args[r][v] = data.x[r][data.symbols.indexOf(session.variables.get(v))];
        }
        actual[r] = data.x[r][session.target];
        weights[r] = data.w == null ? 1 : data.w.get(r);
      }
      SearchOptions o = session.options;
      List<Op<Double>> ops = new ArrayList<Op<Double>>();
      List<Op<Double>> terminals = new ArrayList<Op<Double>>();
      for (String block : o.buildingBlocks) {
        if (block.equals("1.23")) {
          terminals.add(EphemeralConst.of(() -> Math.round(RandomRegistry.random().nextDouble() * 200 - 100) / 10.0));
        } else if (block.equals("a")) {
          for (int v = 0; v < session.variables.size(); v++) {
            terminals.add(Var.of(session.variables.get(v), v));
          }
        } else if (!ops.contains(OPS.get(Session.opName(block)))) {
          ops.add(OPS.get(Session.opName(block)));
        }
      }
      Predicate<ProgramChromosome<Double>> valid = ch -> ch.root().size() <= 64;
      ISeq<Op<Double>> operations = ISeq.of(ops);
      ISeq<Op<Double>> terms = ISeq.of(terminals);
      Engine<ProgramGene<Double>, Double> engine = Engine
          .builder(this::fitness, Genotype.of(ProgramChromosome.of(4, valid, operations, terms)))
          .minimizing()
          .survivorsSelector(new EliteSelector<ProgramGene<Double>, Double>())
          .populationSize(o.solutionPopulationSize)
          // Programs older than five generations give way to new random ones.
          .maximalPhenotypeAge(5)
          .alterers(new SingleNodeCrossover<ProgramGene<Double>, Double>(o.solutionCrossoverProbability),
              new Mutator<ProgramGene<Double>, Double>(o.solutionMutationProbability))
          .build();
      List<Genotype<ProgramGene<Double>>> seeded = new ArrayList<Genotype<ProgramGene<Double>>>();
      for (TreeNode<Op<Double>> seed : session.seeds) {
        seeded.add(Genotype.of(ProgramChromosome.of(seed, ch -> true, operations, terms)));
        offer(seeded.get(seeded.size() - 1).gene(), fitness(seeded.get(seeded.size() - 1)));
      }
      thread = new Thread(() -> {
        // A population whose best fitness stays the same for 500 generations starts again from new
        // random programs, so a search does not stay stuck; the frontier and the count go on.
        for (List<Genotype<ProgramGene<Double>>> first = seeded; !stopped; first = List.of()) {
          long before = generation;
          engine.stream(first).limit(Limits.bySteadyFitness(500)).limit(r -> !stopped).forEach(r -> record(before, r));
        }
      });
      thread.setDaemon(true);
      thread.start();
    }

    private double fitness(Genotype<ProgramGene<Double>> genotype) {
      evaluations.incrementAndGet();
      ProgramGene<Double> program = genotype.gene();
      double sum = 0;
      double weightSum = 0;
      double max = 0;
      Double[] row = new Double[args.length == 0 ? 0 : args[0].length];
      for (int r = 0; r < args.length; r++) {
        for (int v = 0; v < row.length; v++) {
          row[v] = args[r][v];
        }
        double e = Math.abs(program.eval(row) - actual[r]);
        double loss = session.options.fitnessMetric == 3 ? Math.log(1 + e) : session.options.fitnessMetric == 0 || session.options.fitnessMetric == 9 ? e : e * e;
        sum += weights[r] * loss;
        weightSum += weights[r];
        max = weights[r] > 0 ? Math.max(max, e) : max;
      }
      double error = session.options.fitnessMetric == 9 ? max : sum / weightSum;
      error = (session.options.fitnessMetric == 2 ? Math.sqrt(error) : error) / session.options.normalizeFitnessBy;
      return Double.isFinite(error) ? error : Double.MAX_VALUE;
    }

    private void record(long before, EvolutionResult<ProgramGene<Double>, Double> result) {
      generation = before + result.generation();
      for (Phenotype<ProgramGene<Double>, Double> p : result.population()) {
        offer(p.genotype().gene(), p.fitness());
      }
    }

    /** Puts the program on the frontier if it belongs there. */
    private void offer(ProgramGene<Double> program, double fitness) {
      if (fitness < Double.MAX_VALUE) {
        SolutionInfo s = new SolutionInfo(session.data.symbols.get(session.target) + " = " + format(program, 0),
            fitness, program.size(), generation, 1 / (1 + fitness));
        synchronized (this) {
          if (frontier.add(s)) {
            unreported.add(s);
          }
        }
      }
    }

    synchronized SearchProgress progress() {
      SearchProgress p = new SearchProgress();
      long now = System.nanoTime();
      double seconds = Math.max(1e-9, (now - lastQuery) / 1e9);
      long g = generation;
      long e = evaluations.get();
      p.generations = g;
      p.evaluations = e;
      p.generationsPerSec = (g - lastGeneration) / seconds;
      p.evaluationsPerSec = (e - lastEvaluations) / seconds;
      p.totalPopulationSize = session.options.solutionPopulationSize;
      lastQuery = now;
      lastGeneration = g;
      lastEvaluations = e;
      SolutionInfo s = null;
      while (s == null && !unreported.isEmpty()) {
        SolutionInfo next = unreported.poll();
        s = frontier.contains(next) ? next : null;
      }
      if (s == null && frontier.size() > 0) {
        s = frontier.get(frontier.size() - 1);
      }
      if (s != null) {
        p.solution = s.withAge(g - s.age);
      }
      return p;
    }

    void stop() {
      stopped = true;
      try {
        thread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
