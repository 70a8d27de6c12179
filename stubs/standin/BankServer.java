/*
 * STAND-IN, not the real bank server: a small server on this machine that answers the MIDlet's
 * requests so that every job can be run. Accounts, terminals and sessions live in memory and
 * every reply is computed from the requests. Java SE only.
 *
 * Start: java -cp <classes> standin.BankServer PORT [ST] [INIT-STATUS]
 *   ST           state code sent with INIT: a plan code (VT, YN, P3, P4, P5, P6) or PP; VT if left out
 *   INIT-STATUS  status of the INIT reply: 200, 201 (update offered) or 401 (version refused); 200 if left out
 *
 * Protocol (the MIDlet's request layer): a command is a POST of KEY=VALUE lines in UTF-8, and the
 * reply's parameters come back the same way; .../pub and .../res are GET requests for PNG images.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public final class BankServer {

    /** Plan codes of slots 0 to 5, and the invoice prefix of each (label 133). */
    static final String[] PLAN_CODES = {"VT", "YN", "P3", "P4", "P5", "P6"};
    static final String[] PLAN_NAMES = {"Rede Verde", "Rede Azul", "Água", "Luz", "Gás", "TV Cabo"};
    static final String[] PLAN_PREFIXES = {"91", "92", "93", "94", "95", "96"};
    static final int[][] PLAN_BOUNDS = {{500, 30000}, {1000, 20000}, {1000, 50000}, {1000, 50000}, {500, 30000}, {1500, 9000}};
    static final String[][] PLAN_OPTIONS = {
        {"0500", "1000", "1500", "2000", "2500", "5000"}, {"1000", "2000", "3000"}, {"1000", "2500", "5000", "7500"},
        {"2000", "4000", "6000"}, {"1000", "2000"}, {"1500", "3000", "4500", "6000", "7500", "9000"}};
    static final int SLIDESHOW_PAGES = 3;

    private static final String[] HOLDERS = {"Ana Silva", "Rui Costa", "Maria Santos", "João Pereira", "Sofia Lopes"};
    private static final String[] TYPES = {"Conta à ordem", "Conta poupança", "Conta à ordem", "Conta jovem", "Conta ordenado"};
    private static final String[] CARDS = {"Cartão de débito", "Cartão de crédito", "Cartão de débito", "Cartão pré-pago", "Cartão de débito"};

    private final String state;
    private final int initStatus;
    private final HttpServer http;

    /** Balance in cents, credit limit in cents and last movement of accounts 1 to 5. */
    private final long[] balances = {250000, 120050, 48000, 7500, 300000};
    private final long[] credit = {100000, 50000, 0, 20000, 150000};
    private final String[] lastMovement = new String[5];

    /** Terminal codes activated with TR/ACT, with their bank, and the account each chose last. */
    private final Map<String, String> terminals = new HashMap<>();
    private final Map<String, Integer> lastAccount = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> entities = new HashSet<>();
    private int counter = 0;

    /** Every command received, in order, as its parameters. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());

    private static final class Session {
        String terminal;
        int account;
        String lastMessage;
        String purchaseEntity, purchaseReference;
        long purchaseAmount = -1;
    }

    private BankServer(int port, String state, int initStatus) throws IOException {
        this.state = state;
        this.initStatus = initStatus;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on localhost; port 0 takes a free one. */
    public static BankServer start(int port, String state, int initStatus) throws IOException {
        return new BankServer(port, state, initStatus);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: standin.BankServer PORT [ST] [INIT-STATUS]");
            System.exit(2);
        }
        BankServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "VT",
                args.length > 2 ? Integer.parseInt(args[2]) : 200);
        System.out.println("Stand-in bank server on http://localhost:" + server.port() + "/tmb");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                serveImage(exchange, path.substring(path.lastIndexOf('/') + 1), query(exchange.getRequestURI().getRawQuery()));
                return;
            }
            Map<String, String> request = new LinkedHashMap<>();
            for (String line : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                int equals = line.indexOf('=');
                if (equals > 0) request.put(line.substring(0, equals), line.substring(equals + 1).replace("\r", ""));
            }
            received.add(request);
            Map<String, String> reply = new LinkedHashMap<>();
            int status;
            synchronized (this) {
                status = command(request, reply);
            }
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> e : reply.entrySet()) text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            send(exchange, status, "text/plain; charset=UTF-8", text.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Fills the reply of one command and returns its status. */
    private int command(Map<String, String> rq, Map<String, String> reply) {
        String cmd = rq.getOrDefault("CMD", "");
        if (cmd.equals("INIT")) return init(reply);

        Session s = sessions.get(rq.get("SID"));
        // A login with an unknown id opens a new session under it, as after the server let it expire
        if (s == null && cmd.equals("SES")) sessions.put(rq.get("SID"), s = new Session());
        if (s == null) return fail(reply, 403, "Sessão desconhecida ou expirada.");
        String tp = rq.getOrDefault("TP", "");
        int status;
        try {
            switch (cmd) {
                case "SES": status = login(s, rq, reply); break;
                case "QUIT":
                    sessions.remove(rq.get("SID"));
                    return ok(reply, "Sessão terminada. Até breve.");
                case "UPD": return ok(reply, "Pedido de atualização registado: instale a nova versão.");
                case "OP": status = operation(s, tp, rq, reply); break;
                case "TR": status = transaction(s, tp, rq, reply); break;
                default: return fail(reply, 500, "Comando desconhecido: " + cmd);
            }
        } catch (NumberFormatException | NullPointerException e) {
            return fail(reply, 500, "Pedido inválido: " + cmd + " " + tp);
        }
        if (status / 100 == 2 && reply.containsKey("MSG") && !tp.equals("SMS") && !tp.equals("CHO")) s.lastMessage = reply.get("MSG");
        return status;
    }

    private int init(Map<String, String> reply) {
        String sid = "S" + (++counter) + Long.toString(System.nanoTime() % 100000, 36);
        sessions.put(sid, new Session());
        reply.put("SID", sid);
        reply.put("ST", state);
        labels(reply);
        for (int i = 0; i < PLAN_CODES.length; i++) {
            int base = 400 + 100 * i;
            reply.put(String.valueOf(base), PLAN_CODES[i]);
            reply.put(String.valueOf(base + 1), PLAN_NAMES[i]);
            reply.put(String.valueOf(base + 2), PLAN_NAMES[i].replace(' ', '|'));
            reply.put(String.valueOf(base + 3), String.valueOf(PLAN_BOUNDS[i][0]));
            reply.put(String.valueOf(base + 4), String.valueOf(PLAN_BOUNDS[i][1]));
            for (int o = 0; o < PLAN_OPTIONS[i].length; o++) reply.put(String.valueOf(base + 5 + o), PLAN_OPTIONS[i][o]);
        }
        if (initStatus == 201) reply.put("MSG", "Há uma nova versão da aplicação. Pode continuar ou atualizar já.");
        if (initStatus == 401) reply.put("MSG", "Esta versão da aplicação já não é aceite. Atualize para continuar.");
        return initStatus;
    }

    private int login(Session s, Map<String, String> rq, Map<String, String> reply) {
        String code = rq.getOrDefault("TC", "");
        if (!terminals.containsKey(code)) return fail(reply, 409, "O terminal " + code + " não está ativado. Ative-o primeiro.");
        s.terminal = code;
        s.account = lastAccount.getOrDefault(code, 0);
        reply.put("ACC", String.valueOf(s.account));
        return ok(reply, "Bem-vindo, terminal " + code + ".");
    }

    private int operation(Session s, String tp, Map<String, String> rq, Map<String, String> reply) {
        switch (tp) {
            case "CA": {
                int account = Integer.parseInt(rq.get("ACC"));
                if (account < 1 || account > 5) return fail(reply, 409, "A conta " + account + " não existe.");
                s.account = account;
                if (s.terminal != null) lastAccount.put(s.terminal, account);
                // Adverts go with the account choice, unless the request asks for none
                if (!"0".equals(rq.get("PUB"))) {
                    reply.put("PUB", "A" + account);
                    reply.put("PTIM", "2");
                }
                return ok(reply, ("T".equals(rq.get("UP")) ? "Conta associada: " : "Conta do cartão: ") + account + ".");
            }
            case "AD": {
                String invoice = rq.get("MN");
                int plan = planOfInvoice(invoice);
                if (plan < 0) return fail(reply, 409, "Nenhum serviço emite a fatura " + invoice + ".");
                reply.put("ST", PLAN_CODES[plan]);
                return ok(reply, "Fatura " + invoice + ": " + PLAN_NAMES[plan] + ".");
            }
            case "PD": {
                long amount = amount(rq);
                s.purchaseAmount = amount;
                do {
                    s.purchaseEntity = String.format("%05d", 10000 + (amount * 7 + ++counter * 131) % 90000);
                } while (!entities.add(s.purchaseEntity));
                s.purchaseReference = String.format("%09d", (amount * 1009 + counter * 7919L) % 1000000000L);
                reply.put("ET", s.purchaseEntity);
                reply.put("RF", s.purchaseReference);
                return ok(reply, "Compra de " + euros(amount) + " EUR: entidade " + s.purchaseEntity + ", referência " + s.purchaseReference + ".");
            }
            case "SMS":
                return ok(reply, s.lastMessage == null ? "Não há resultado para enviar por SMS."
                        : "Enviado por SMS: " + s.lastMessage);
            case "HLP": {
                int page = Integer.parseInt(rq.get("HS"));
                if (page < 0 || page > 6) return fail(reply, 500, "Não há a página de ajuda " + page + ".");
                return ok(reply, "Página de ajuda " + page + ".");
            }
            case "ATC": {
                String number = rq.getOrDefault("CN", "");
                if (number.endsWith("|Cancel")) return ok(reply, "Chamada para " + number.substring(0, number.length() - 7) + " cancelada.");
                return ok(reply, "Chamada para " + number + " registada (banco " + rq.get("BK") + ").");
            }
            default:
                return fail(reply, 500, "Operação desconhecida: " + tp);
        }
    }

    private int transaction(Session s, String tp, Map<String, String> rq, Map<String, String> reply) {
        if (tp.equals("ACT")) return activate(rq, reply);
        if (tp.equals("LIST")) {
            StringBuilder text = new StringBuilder("Beneficiários:");
            for (int i = 0; i < 5; i++) {
                reply.put("S" + i, String.valueOf(i + 1));
                reply.put("SN" + i, nib(i + 1));
                reply.put("AN" + i, HOLDERS[i]);
                text.append('|').append(i + 1).append(": ").append(HOLDERS[i]);
            }
            return ok(reply, text.toString());
        }
        if (s.account == 0) return fail(reply, 409, "Escolha primeiro uma conta.");
        int a = s.account - 1;
        switch (tp) {
            case "BALANCE": return ok(reply, "Saldo da conta " + s.account + ": " + euros(balances[a]) + " EUR.");
            case "ACCOUNTT": return ok(reply, "A conta " + s.account + " é uma " + TYPES[a] + ".");
            case "CARDT": return ok(reply, "Cartão da conta " + s.account + ": " + CARDS[a] + ".");
            case "NIB": return ok(reply, "NIB da conta " + s.account + ": " + nib(s.account) + ".");
            case "CR": return ok(reply, "Crédito disponível na conta " + s.account + ": " + euros(credit[a]) + " EUR.");
            case "DVT": return ok(reply, lastMovement[a] == null ? "Conta " + s.account + ": sem movimentos."
                    : "Último movimento da conta " + s.account + ": " + lastMovement[a] + ".");
            case "CHG": {
                int plan = planOf(state);
                if (plan < 0) return fail(reply, 409, "Não há produto para carregar.");
                return debit(s, reply, amount(rq), PLAN_NAMES[plan], "Carregamento " + PLAN_NAMES[plan]);
            }
            case "CHO": {
                String invoice = rq.get("MN");
                int plan = planOfInvoice(invoice);
                if (plan < 0) return fail(reply, 409, "Nenhum serviço emite a fatura " + invoice + ".");
                int status = debit(s, reply, amount(rq), "serviço $(STP)", "Pagamento da fatura " + invoice + " do serviço $(STP)");
                // The MIDlet fills $(STP) in this reply alone: what SMS and DVT send back names the plan itself
                if (status == 200) {
                    lastMovement[a] = lastMovement[a].replace("$(STP)", PLAN_CODES[plan]);
                    s.lastMessage = reply.get("MSG").replace("$(STP)", PLAN_CODES[plan]);
                }
                return status;
            }
            case "SP":
                return debit(s, reply, amount(rq), "entidade " + rq.get("ET"),
                        "Pagamento à entidade " + rq.get("ET") + ", referência " + rq.get("RF"));
            case "VP": {
                long amount = amount(rq);
                if (!rq.get("ET").equals(s.purchaseEntity) || !rq.get("RF").equals(s.purchaseReference) || amount != s.purchaseAmount)
                    return fail(reply, 409, "A compra não corresponde aos dados pedidos.");
                s.purchaseAmount = -1;
                return debit(s, reply, amount, "entidade " + rq.get("ET"), "Compra na entidade " + rq.get("ET"));
            }
            case "TX": {
                int to = Integer.parseInt(rq.get("DACC"));
                if (to < 1 || to > 5) return fail(reply, 409, "A conta de destino " + to + " não existe.");
                if (to == s.account) return fail(reply, 409, "A conta de destino é a conta de origem.");
                long amount = amount(rq);
                int status = debit(s, reply, amount, "conta " + to, "Transferência para a conta " + to);
                if (status == 200) {
                    balances[to - 1] += amount;
                    lastMovement[to - 1] = "transferência da conta " + s.account + ", " + euros(amount) + " EUR";
                }
                return status;
            }
            default:
                return fail(reply, 500, "Transação desconhecida: " + tp);
        }
    }

    private int activate(Map<String, String> rq, Map<String, String> reply) {
        String code = rq.getOrDefault("TC", "");
        String bank = rq.get("BK");
        if (bank == null || bank.isEmpty()) return fail(reply, 541, "Indique o banco do terminal.");
        if (code.equals("-")) return ok(reply, "Ative o terminal pela linha telefónica do banco " + bank + ".");
        if (!code.matches("\\d{4}")) return fail(reply, 541, "O código do terminal tem 4 dígitos.");
        String known = terminals.get(code);
        if (known != null && !known.equals(bank))
            return fail(reply, 541, "O terminal " + code + " já está ativado no banco " + known + ".");
        terminals.put(code, bank);
        return ok(reply, "Terminal " + code + " ativado no banco " + bank + ".");
    }

    /** Takes an amount from the session's account, or refuses it when the balance does not cover it. */
    private int debit(Session s, Map<String, String> reply, long amount, String to, String movement) {
        int a = s.account - 1;
        if (amount <= 0) return fail(reply, 409, "O montante tem de ser maior que 0.");
        if (amount > balances[a]) return fail(reply, 409, "Saldo insuficiente na conta " + s.account + " para " + euros(amount) + " EUR.");
        balances[a] -= amount;
        lastMovement[a] = movement + ", -" + euros(amount) + " EUR";
        return ok(reply, movement + ": " + euros(amount) + " EUR da conta " + s.account + " para " + to
                + ". Saldo: " + euros(balances[a]) + " EUR.");
    }

    private static long amount(Map<String, String> rq) {
        String units = rq.get("IA"), cents = rq.get("DA");
        if (!units.matches("\\d*") || !cents.matches("\\d{2}")) throw new NumberFormatException(units + "," + cents);
        return (units.isEmpty() ? 0 : Long.parseLong(units)) * 100 + Long.parseLong(cents);
    }

    private static int planOfInvoice(String invoice) {
        for (int i = 0; i < PLAN_PREFIXES.length; i++) if (invoice.startsWith(PLAN_PREFIXES[i])) return i;
        return -1;
    }

    private static int planOf(String code) {
        for (int i = 0; i < PLAN_CODES.length; i++) if (PLAN_CODES[i].equals(code)) return i;
        return -1;
    }

    static String euros(long cents) {
        String units = String.format(Locale.ROOT, "%,d", cents / 100).replace(',', '.');
        return units + "," + String.format("%02d", cents % 100);
    }

    private static String nib(int account) {
        return String.format("0099 0000 %010d %02d", 4711000L + account * 37L, 98 - (account * 13) % 97);
    }

    private static int ok(Map<String, String> reply, String message) {
        reply.put("MSG", message);
        return 200;
    }

    private static int fail(Map<String, String> reply, int status, String message) {
        reply.put("MSG", message);
        return status;
    }

    /** The labels of the INIT reply, written from their uses in the MIDlet. */
    private static void labels(Map<String, String> r) {
        String form = "|Entidade:{}|Referência:{}|Montante (cêntimos):{}";
        r.put("1", "1501");
        r.put("2", "1507");
        r.put("13", "Introduza o código do terminal e prima OK, ou Ativar para ativar um terminal.{}");
        r.put("14", "Para ativar com outro banco, ligue para a linha de ativação.");
        r.put("15", "Para ativar com o BCP, ligue para a linha de ativação BCP.");
        r.put("16", "Para ativar com o AB7, ligue para a linha de ativação AB7.");
        r.put("17", "Introduza o código do terminal dado pelo banco:{}");
        r.put("18", "Introduza de novo o código do terminal:{}");
        r.put("19", "A ativação liga este terminal à sua conta no banco escolhido.");
        r.put("20", "O código do terminal tem 4 dígitos e é dado pelo seu banco.");
        r.put("21", "Escolha como ativar: pela lista de bancos ou com outro banco.");
        r.put("22", "Conta do cartão: escolha a conta (1 a 5):{}");
        r.put("23", "Conta associada: escolha a conta (1 a 5):{}");
        r.put("24", "Escolha a conta do cartão ou a conta associada às operações.");
        r.put("25", "Escolha o beneficiário:");
        r.put("26", "Carregar $(AMT) EUR a partir da conta $(ACC)?");
        r.put("27", "Pagar $(AMT) EUR da conta $(ACC) ao serviço $(STP), fatura $(MSI)?");
        r.put("28", "Introduza o montante em cêntimos:{}");
        r.put("29", "Serviço $(STP): introduza o número da fatura (9 dígitos):{}");
        r.put("30", "Pedir crédito na conta $(ACC)?");
        r.put("31", "Pedir o DVT da conta?");
        r.put("32", "Use as teclas numéricas, as setas ou o ponteiro para escolher as opções.");
        r.put("33", "Menu principal: carregamentos, pagamentos, saldo, tipo de conta e serviços.");
        r.put("34", "Transações: transferências, lista, crédito, NIB, tipo de cartão e DVT.");
        r.put("35", "Serviços: escolha o serviço e introduza o número da fatura.");
        r.put("36", "Escolha a conta a usar (1 a 5):{}");
        r.put("37", "Pagamento de serviços" + form);
        r.put("38", "Pagar $(AMT) EUR da conta $(ACC) à entidade $(ENT), referência $(REF)?");
        r.put("39", "Transferir $(AMT) EUR da conta $(ACC) para a conta $(DAC)?");
        r.put("40", "Montante a transferir, em cêntimos:{}");
        r.put("41", "Conta de destino (1 a 5):{}");
        r.put("42", "Montante da compra, em cêntimos:{}");
        r.put("43", "Compra de $(AMT) EUR na conta $(ACC).|Entidade $(ENT)|Referência $(REF)|Confirma?");
        r.put("44", "Para fazer a chamada a aplicação tem de fechar. Fechar agora?");
        r.put("49", "O código está vazio. Introduza o código:{}");
        r.put("50", "O código tem de ter 4 dígitos:{}");
        r.put("51", "Os códigos são diferentes. Introduza-o de novo:{}");
        r.put("52", "Não escolheu a conta. Escolha de 1 a 5:{}");
        r.put("53", "A conta tem de ser de 1 a 5:{}");
        r.put("54", "Indique o montante, em cêntimos:{}");
        r.put("55", "O montante mínimo é $(AMT) EUR:{}");
        r.put("56", "O montante máximo é $(AMT) EUR:{}");
        r.put("57", "Indique o número da fatura:{}");
        r.put("58", "O número da fatura tem 9 dígitos:{}");
        r.put("59", "Nenhum serviço emite esta fatura:{}");
        r.put("60", "Fatura enviada. Aguarde o serviço:{}");
        r.put("61", "Introduza o código do terminal:{}");
        r.put("62", "Indique a entidade." + form);
        r.put("63", "A entidade tem 5 dígitos." + form);
        r.put("64", "A entidade não pode ser 00000." + form);
        r.put("65", "Indique a referência." + form);
        r.put("66", "A referência tem 9 dígitos." + form);
        r.put("67", "A referência não pode ser só zeros." + form);
        r.put("68", "Indique o montante." + form);
        r.put("69", "O montante tem de ser maior que 0." + form);
        r.put("70", "O montante tem de ser maior que 0:{}");
        r.put("71", "A conta de destino é a de origem. Escolha outra:{}");
        r.put("72", "O montante da compra tem de ser maior que 0:{}");
        String[][] buttons = {
            {"73", "Ativar"}, {"74", "Ajuda"}, {"75", "Cartão|contas"}, {"76", "Carga"}, {"77", "Pedir|crédito"},
            {"78", "OK"}, {"79", "DVT"}, {"80", "Ligar|"}, {"81", "Lista"}, {"82", "Tipo|cartão"},
            {"83", "Tipo|conta"}, {"84", "NIB"}, {"85", "Menu"}, {"86", "Mais"}, {"87", "Outro|valor"},
            {"88", "Loja"}, {"89", "Pagar"}, {"90", "SMS"}, {"91", "Sair"}, {"92", "Saldo"},
            {"93", "Seguir"}, {"94", "Pagar|faturas"}, {"95", "Repetir"}, {"96", "Trans-|ferir"}, {"99", "Voltar"},
            {"100", "Lista|bancos"}, {"101", "Outro|banco"}, {"102", "Conta|ligada"}, {"103", "Conta|cartão"},
            {"104", "Ajuda"}, {"105", "Ajuda|menu"}, {"106", "Código"}, {"107", "Sobre|ativar"},
            {"108", "BCP"}, {"109", "BPI"}, {"110", "CGD"}, {"111", "BES"}, {"112", "BTA"}, {"113", "BSP"},
            {"114", "MPG"}, {"115", "BPN"}, {"116", "BNC"}, {"117", "BIF"}, {"118", "BAR"}, {"119", "CCAML"},
            {"120", "CCAMF"}, {"121", "CAMTV"}, {"122", "CCA"}, {"123", "FNB"}, {"124", "BBVA"}, {"125", "BCA"},
            {"126", "BBR"}, {"127", "BNP"}, {"128", "AB7"}, {"129", "Seguir"}, {"130", "Nova|versão"},
            {"133", String.join("|", PLAN_PREFIXES)}, {"135", "Menu"}, {"136", "Voltar"},
            {"137", "Escolha o seu banco"}, {"138", "Aguarde por favor..."}};
        for (String[] b : buttons) r.put(b[0], b[1]);
    }

    /** GET .../pub?id&w&h, .../res?id=S&p&w&h and .../res?id=B&w&h&p=BANK: a PNG drawn at the size asked. */
    private void serveImage(HttpExchange exchange, String name, Map<String, String> q) throws IOException {
        int w, h;
        try {
            w = Math.max(1, Math.min(1000, Integer.parseInt(q.get("w"))));
            h = Math.max(1, Math.min(1000, Integer.parseInt(q.get("h"))));
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", "w and h are needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text;
        Color color;
        if (name.equals("pub") && q.get("id") != null) {
            text = "Publicidade " + q.get("id");
            color = new Color(0xC04000);
        } else if (name.equals("res") && "S".equals(q.get("id")) && q.get("p") != null
                && Integer.parseInt(q.get("p")) >= 1 && Integer.parseInt(q.get("p")) <= SLIDESHOW_PAGES) {
            text = "Instruções " + q.get("p") + "/" + SLIDESHOW_PAGES + (q.get("BK") != null ? " " + q.get("BK") : "");
            color = new Color(0x206020);
        } else if (name.equals("res") && "B".equals(q.get("id")) && q.get("p") != null) {
            text = q.get("p");
            color = new Color(0x202080);
        } else {
            send(exchange, 404, "text/plain", ("no image " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawString(text, 2, Math.min(h - 2, h / 2 + 5));
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            q.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
        }
        return q;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
