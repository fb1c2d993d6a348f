/*
 * Signs in to the kit with a password and a time-based code, then reads the balance, statements
 * and cards through the kit's task classes against StandIn. Each test starts StandIn and builds a
 * fixed SessionRequest with pedido. otp computes the current code from the seed that Token.token
 * returns. entra passes both to an AuthenticationTask. The tasks that follow take that task's AES
 * key plus the returned access token and session id. Expected values depend on dates relative to
 * today, so statements are queried by months and days counted from LocalDate.now().
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import br.com.elnoza.kit.AccountKind;

import br.com.elnoza.kit.accesscontrol.model.SessionRequest;
import br.com.elnoza.kit.inovabra.model.BalanceAccResponse;
import br.com.elnoza.kit.inovabra.model.BankStatementResult;
import br.com.elnoza.kit.inovabra.model.Card;
import br.com.elnoza.kit.inovabra.model.EntryAccount;
import br.com.elnoza.kit.oauth.model.AccessTokenResponse;
import br.com.elnoza.kit.task.AuthenticationTask;
import br.com.elnoza.kit.task.BalanceTask;
import br.com.elnoza.kit.task.BankStatementTask;
import br.com.elnoza.kit.task.CreditCardTask;

import java.io.IOException;

import java.math.BigInteger;
import java.security.Key;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import token.AtivacaoToken;

/** Kit login (keys, session, device validation), balance, statements and cards, through the kit's own tasks. */
@RunWith(RobolectricTestRunner.class)
public class KitLoginTest {

    /**
     * Agency, account, name and owner are fixed so every request names the same account; only the
     * password varies.
     */
    private static SessionRequest pedido(String senha) {
        SessionRequest r = new SessionRequest();
        r.setAgency("1234");
        r.setAccount("567890");
        r.setName("Maria da Silva");
        r.setOwner(1);
        r.setPassword(senha);
        return r;
    }

    /** The stand-in of this sandbox, before the tasks take its address. */
    @Before
    public void servidor() throws Exception {
        StandIn.start();
    }

    /** The current code of the account's security key. */
    private static String otp() throws Exception {
        // Token.token returns a JSON object whose "semente" field is a hex string. The "1" prefix
        // keeps leading zero digits, and the 32 bytes after the marker byte form the seed.
        byte[] b = new BigInteger("1" + Token.token("serie", "2105470019").get("semente").getAsString(), 16).toByteArray();
        // The code depends on the current time, so it is computed just before each use.
        return AtivacaoToken.otp(Arrays.copyOfRange(b, 1, 33), System.currentTimeMillis());
    }

    /** Password and key code; the task keeps the session's AES key. */
    private static AccessTokenResponse entra(AuthenticationTask auth) throws Exception {
        AccessTokenResponse token = auth.authenticateUser(pedido("1357"), otp());
        assertNotNull(token);
        return token;
    }

    @Test
    public void entraComSenhaEChaveEConsultaOSaldo() throws Exception {
        // A wrong password must make validatePassword return null.
        assertNull(new AuthenticationTask().validatePassword(pedido("0000")));
        String otp = otp();
        // Picks a code that is sure to differ from the current one: if the current code is
        // "000000" it sends "000001", otherwise "000000". The sign-in must then return null.
        assertNull(new AuthenticationTask().authenticateUser(pedido("1357"), otp.equals("000000") ? "000001" : "000000"));
        AuthenticationTask auth = new AuthenticationTask();
        AccessTokenResponse token = entra(auth);

        // The agency and account match the ones in pedido.
        BalanceAccResponse saldo = new BalanceTask().getAccBalance(auth.getAESKey(), token.getAccessToken(),
                token.getSessionId(), "1234", "567890");
        // CC entries up to today in data/accounts.json
        assertEquals(4245.73, saldo.getSummary().getLinesAvailable().get(0).getBalanceValue(), 0.001);
    }

    @Test
    public void extratosUltimosFuturosDoMesEDoPeriodo() throws Exception {
        AuthenticationTask auth = new AuthenticationTask();
        AccessTokenResponse t = entra(auth);
        Key k = auth.getAESKey();
        BankStatementTask extratos = new BankStatementTask();
        // All months and periods below are counted from this date.
        LocalDate hoje = LocalDate.now();

        // the last five CC entries up to today
        List<EntryAccount> ultimos = extratos.getLastBankStatement(k, t.getAccessToken(), t.getSessionId(),
                YearMonth.from(hoje).toString(), AccountKind.CC).getBankStatementResult().getAccountEntries();
        // The month argument comes from YearMonth.toString, in yyyy-MM form.
        assertEquals(5, ultimos.size());
        assertEquals("SALARIO", ultimos.get(0).getHistoric());
        assertEquals("SAQUE", ultimos.get(4).getHistoric());

        // future entries of the month ten days ahead: the insurance in 10 days is the last one
        List<EntryAccount> futuros = extratos.getFutureBankStatement(k, t.getAccessToken(), t.getSessionId(),
                YearMonth.from(hoje.plusDays(10)).toString(), AccountKind.CC).getBankStatementResult().getAccountEntries();
        // If today plus ten days falls in the next month, that month is the one queried. The
        // assertion checks the list's last entry.
        assertEquals(-89.90, futuros.get(futuros.size() - 1).getEntryValue(), 0.001);

        // the savings month of the deposit 60 days ago
        BankStatementResult mes = extratos.getMonthBankStatement(k, t.getAccessToken(), t.getSessionId(),
                YearMonth.from(hoje.minusDays(60)).toString(), AccountKind.CP).getBankStatementResult();
        assertEquals("APLICACAO POUPANCA", mes.getAccountEntries().get(0).getHistoric());
        // CP selects the savings account, and the past balance before that month must be zero.
        assertEquals(0, mes.getPastBalance().getValue(), 0.001);

        // 40 to 20 days ago: salary and light bill, after the first deposit
        BankStatementResult periodo = extratos.getPeriodBankStatement(k, t.getAccessToken(), t.getSessionId(),
                data(hoje.minusDays(40)), data(hoje.minusDays(20)), AccountKind.CC).getBankStatementResult();
        // The bounds are local midnight of the two days, built by data.
        assertEquals(2, periodo.getAccountEntries().size());
        assertEquals(1200, periodo.getPastBalance().getValue(), 0.001);
        assertEquals(3500, periodo.getTotalStatement().getTotalCreditValue(), 0.001);
        assertEquals(-182.37, periodo.getTotalStatement().getTotalDebitValue(), 0.001);
        // 4517.63 is the 1200 past balance plus the 3500 credits plus the -182.37 debits.
        assertEquals(4517.63, periodo.getTotalStatement().getBalanceAccountValue(), 0.001);
    }

    @Test
    public void cartoesDaSessaoESessaoDesconhecidaRecusada() throws Exception {
        AuthenticationTask auth = new AuthenticationTask();
        AccessTokenResponse t = entra(auth);
        List<Card> cartoes = new CreditCardTask().getCardsAvailable(auth.getAESKey(), t.getAccessToken(), t.getSessionId());
        // Exactly one card is expected for the signed-in account.
        assertEquals(1, cartoes.size());
        assertEquals("VISA", cartoes.get(0).getCardFlag());
        assertEquals(10, (int) cartoes.get(0).getMaturityDay());
        try {
            // A different access token with the real session id must be refused with an
            // IOException carrying this message. fail() throws an AssertionError, which the catch
            // below does not take.
            new CreditCardTask().getCardsAvailable(auth.getAESKey(), "outro", t.getSessionId());
            fail();
        } catch (IOException e) {
            assertEquals("Sessão inválida.", e.getMessage());
        }
    }

    private static Date data(LocalDate dia) {
        // Takes the start of the day in the system default zone, so the Date is local midnight of
        // that day.
        return Date.from(dia.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
